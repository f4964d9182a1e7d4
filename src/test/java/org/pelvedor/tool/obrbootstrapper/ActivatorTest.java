/*
 * Checks, inside an embedded Felix framework, that the bootstrapper's activator deploys repository
 * resources chosen by a list of filters. Each test calls run, which writes a manifest-only jar and
 * a repository.xml into a temporary folder, passes their locations through system properties, then
 * installs and starts the OBR API, the Felix bundle repository and the classes under
 * target/classes. Finding bundle a afterwards shows whether deployment happened.
 */
package org.pelvedor.tool.obrbootstrapper;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.obr.RepositoryAdmin;

public class ActivatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Felix felix;

	// Starts Felix with the OBR API, the bundle repository and this bundle, this one first or last
	private Bundle run(String resources, boolean adminFirst) throws Exception {
		File dir = tmp.getRoot();
		Manifest m = new Manifest();
		m.getMainAttributes().putValue("Manifest-Version", "1.0");
		m.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		m.getMainAttributes().putValue("Bundle-SymbolicName", "a");
		new JarOutputStream(new FileOutputStream(new File(dir, "a.jar")), m).close();
		File xml = new File(dir, "repository.xml");
		// Resource c requires a package nothing exports, so it can never resolve.
		Files.write(xml.toPath(), ("<repository><resource id='a' symbolicname='a' uri='a.jar'/>"
				+ "<resource id='c' symbolicname='c' uri='c.jar'><require name='package' filter='(package=missing.pkg)'/></resource>"
				+ "</repository>").getBytes());
		// These are JVM-wide, so each run overwrites the values left by the previous test.
		System.setProperty(Activator.OBR_REPOSITORIES_PARAMETER, xml.toURI().toString());
		System.setProperty(Activator.RESOURCES_REPOSITORIES_PARAMETER, resources);
		Map<String, String> config = new HashMap<>();
		// Storage inside the temporary folder gives each test an empty bundle cache.
		config.put("org.osgi.framework.storage", new File(dir, "cache").getPath());
		// No default remote repository: only obrRepos names one
		config.put("obr.repository.url", "");
		felix = new Felix(config);
		felix.start();
		BundleContext context = felix.getBundleContext();
		Bundle api = context.installBundle(RepositoryAdmin.class.getProtectionDomain().getCodeSource().getLocation().toString());
		Bundle admin = context.installBundle(org.apache.felix.bundlerepository.impl.Activator.class.getProtectionDomain().getCodeSource().getLocation().toString());
		// The reference: scheme installs the directory in place, so target/classes must already be
		// built.
		Bundle self = context.installBundle("reference:" + new File("target/classes").toURI());
		// Starts this bundle while no RepositoryAdmin exists yet; the later start is then a no-op
		// on an active bundle.
		if (!adminFirst)
			self.start();
		api.start();
		admin.start();
		self.start();
		for (Bundle b : context.getBundles())
			if ("a".equals(b.getSymbolicName()))
				return b;
		return null;
	}

	@After
	public void stop() throws Exception {
		felix.stop();
		// Waits up to ten seconds so the cache is released before TemporaryFolder deletes it.
		felix.waitForStop(10000);
	}

	@Test
	public void deploysMatchedResourceWhenAdminComesLater() throws Exception {
		assertEquals(Bundle.ACTIVE, run("(symbolicname=a)", false).getState());
	}

	@Test
	public void reportsUnsatisfiedRequirementAndDeploysNothing() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Null means a was not installed either, although a alone is resolvable.
			assertNull(run("(symbolicname=a),(symbolicname=c)", true));
		} finally {
			System.setOut(out);
		}
		// The captured text is the failure message, so a miss shows what was printed.
		assertTrue(printed.toString(), printed.toString().contains("Unable to resolve: (package=missing.pkg)"));
	}
}
