/*
 * Deploys bundles from OSGi Bundle Repositories once a RepositoryAdmin service is available. For
 * each admin, run adds any repository URLs from the obrRepos property that the admin lacks, then
 * finds resources matching each filter in the resources property, and resolves and deploys them
 * together. start calls run on each registration event and replays that event for admins already
 * registered.
 */
package org.pelvedor.tool.obrbootstrapper;

import java.net.URL;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resolver;
import org.osgi.service.obr.Resource;

public class Activator implements BundleActivator {
	// System property names holding comma-separated lists of repository URLs and resource filters
	public static final String OBR_REPOSITORIES_PARAMETER = "obrRepos";
	public static final String RESOURCES_REPOSITORIES_PARAMETER = "resources";

	private void run(BundleContext context) throws Exception {
		System.out.println("start " + System.getProperty(RESOURCES_REPOSITORIES_PARAMETER) + " from " + System.getProperty(OBR_REPOSITORIES_PARAMETER));
		// Without resource filters there is nothing to deploy, so the admin is never looked up.
		if (System.getProperty(RESOURCES_REPOSITORIES_PARAMETER) == null) {
			return;
		}
		ServiceReference sr = context.getServiceReference(RepositoryAdmin.class.getName());
		RepositoryAdmin repoAdmin = (RepositoryAdmin) context.getService(sr);
		String obrString = System.getProperty(OBR_REPOSITORIES_PARAMETER);
		// A value of three characters or fewer is treated as absent; any other entry that is not a
		// valid URL makes new URL throw, ending run.
		if (obrString != null && obrString.length() > 3) {
			String[] obrs = obrString.split("\\,");
			Repository[] repos = repoAdmin.listRepositories();
			for (String obr : obrs) {
				URL url = new URL(obr);
				boolean hasRepo = false;
				for (Repository r : repos) {
					if (r.getURL().equals(url))
						hasRepo = true;
				}
				if (!hasRepo) {
					System.out.println("Added missing repository " + obr );
					repoAdmin.addRepository(url);
				}
			}
		}
		String[] obrResources = System.getProperty(RESOURCES_REPOSITORIES_PARAMETER).split("\\,");
		Resolver resolver = repoAdmin.resolver();
		for (String obrResource : obrResources) {
			// Short entries, such as the empty piece between two adjacent commas, are skipped.
			if (obrResource.length() > 3) {
				// Each entry is used as a filter, and every match is added, so a filter matching
				// several versions adds them all.
				Resource[] resource = repoAdmin.discoverResources(obrResource);
				for (Resource r : resource) {
					System.out.println("Matched resource: " + r.getSymbolicName() + " " + r.getVersion());
					resolver.add(r);
				}
			}
		}

		if (resolver.resolve()) {
			// The true argument asks the resolver to also start the deployed bundles.
			resolver.deploy(true);
		} else {
			Requirement[] reqs = resolver.getUnsatisfiedRequirements();
			for (int i = 0; i < reqs.length; i++) {
				System.out.println("Unable to resolve: " + reqs[i].getFilter());
			}
		}
	}

	@Override
	public void start(final BundleContext context) throws Exception {
		ServiceListener sl = new ServiceListener() {
			@Override
			public void serviceChanged(ServiceEvent ev) {
				switch (ev.getType()) {
				case ServiceEvent.REGISTERED:
					try {
						run(context);
					} catch (Exception e) {
						// The exception is printed rather than rethrown, so a failure in run does
						// not escape serviceChanged.
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};

		String filter = "(objectclass=" + RepositoryAdmin.class.getName() + ")";
		try {
			// The listener is added before the query so that an admin registered between the two
			// calls is still seen, though it may then be handled twice.
			context.addServiceListener(sl, filter);
			// Handle a RepositoryAdmin that was registered before the listener was added
			ServiceReference[] srl = context.getServiceReferences(null, filter);
			for (int i = 0; srl != null && i < srl.length; i++) {
				sl.serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, srl[i]));
			}
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
