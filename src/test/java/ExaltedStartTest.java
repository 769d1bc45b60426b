/*
 * Tests how ExaltedStart reads Java versions, how it finds an installed runtime and how it reacts
 * to running on too old a Java. Runtime folders are faked: each holds a release file and a
 * bin/java script that only records its arguments. Launch runs the old-Java cases in a child JVM,
 * with OldJava as main so that ExaltedStart believes it runs on 11. Several tests clear
 * ~/.exalted/runtime in the user home of the JVM running the tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ExaltedStartTest
{
	/** ExaltedStart as it runs on Java 11: the Javas here are newer, so the version it reads is set back. */
	static final class OldJava
	{
		public static void main(String[] args) throws Exception
		{
			// Must be set before main runs, since ExaltedStart reads the version only through this
			// property.
			System.setProperty("java.specification.version", "11");
			ExaltedStart.main(args);
		}
	}

	private static final String OLD_JAVA = "ExaltedStartTest$OldJava";

	private static final Path RUNTIMES = Path.of(System.getProperty("user.home"), ".exalted", "runtime");

	/** This machine's architecture and another, as a release file names them. */
	private static final String HERE = ExaltedStart.architecture().equals("x64") ? "x86_64" : "aarch64";
	private static final String OTHER = HERE.equals("x86_64") ? "aarch64" : "x86_64";

	@Test
	void featureReadsEachVersionForm()
	{
		// The old "1.x" form yields its second number, and null or a non-numeric text yields 0.
		assertEquals(8, ExaltedStart.feature("1.8.0_392"));
		assertEquals(17, ExaltedStart.feature("17"));
		assertEquals(21, ExaltedStart.feature("21.0.2"));
		assertEquals(0, ExaltedStart.feature(null));
		assertEquals(0, ExaltedStart.feature("none"));
	}

	@Test
	void installedPrefersADownloadedRuntimeAndPassesOverUnfitOnes() throws IOException
	{
		Launch.deleteTree(RUNTIMES);
		// Its architecture matches and 22 is newer than 17, so it is expected to win over any Java
		// already on the system.
		Path downloaded = runtime(RUNTIMES.resolve("jdk-22"), "22.0.1", HERE);
		// Beside the system's own Javas, 17 among them.
		assertEquals(downloaded.resolve("bin/java").toFile(), ExaltedStart.installed());
		// Even with a fit runtime present, the property makes installed() return null.
		System.setProperty("exalted.ignoreInstalledJava", "true");
		try
		{
			assertNull(ExaltedStart.installed());
		}
		finally
		{
			// Cleared in finally, so a failed assertion cannot leave later tests in this JVM
			// ignoring installed Javas.
			System.clearProperty("exalted.ignoreInstalledJava");
		}

		Launch.deleteTree(RUNTIMES);
		// One runtime is too old and the other is the wrong architecture, so neither may be
		// chosen; a system Java or null is still allowed.
		runtime(RUNTIMES.resolve("jdk-11"), "11.0.21", HERE);
		runtime(RUNTIMES.resolve("jdk-17"), "17.0.9", OTHER);
		File found = ExaltedStart.installed();
		assertTrue(found == null || !found.toPath().startsWith(RUNTIMES), "took " + found);
	}

	@Test
	void anOldJavaRestartsOnAnInstalledOne() throws Exception
	{
		Path home = Launch.freshHome("restart");
		// A null architecture writes no OS_ARCH line, and the restart still takes this runtime.
		Path runtime = runtime(home.resolve(".exalted/runtime/jdk-17"), "17.0.9", null);
		try (Launch launch = new Launch(home, OLD_JAVA))
		{
			assertEquals(0, launch.exitCode());
			// The restart passes the restarted flag, runs the launcher's own classes as -jar and
			// keeps the user's arguments; the script recorded exactly these.
			assertEquals("-Dexalted.restarted=true -jar " + Path.of("target/classes").toAbsolutePath()
				+ " --host 127.0.0.1", Files.readString(runtime.resolve("args")).trim());
		}
	}

	@Test
	void anOldJavaWithNoneInstalledFailsWhenTheDownloadDoes() throws Exception
	{
		int closed;
		// The port is bound and then released, so nothing listens on it and the proxy connection
		// is refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		// Adoptium is asked through a proxy that is not there.
		try (Launch launch = new Launch(Launch.freshHome("download"), OLD_JAVA,
			"-Dexalted.ignoreInstalledJava=true", "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + closed))
		{
			launch.awaitLog("no Java 17+ installed; asking https://api.adoptium.net/");
			launch.awaitLog("Connection refused");
			launch.assertWaiting();
		}
	}

	@Test
	void aRestartedCopyStillTooOldFailsInsteadOfRestarting() throws Exception
	{
		Path home = Launch.freshHome("restarted");
		Path runtime = runtime(home.resolve(".exalted/runtime/jdk-17"), "17.0.9", null);
		// Already flagged as restarted yet still on 11, the launcher must stop at a message; a
		// missing args file shows the runtime's java never ran.
		try (Launch launch = new Launch(home, OLD_JAVA, "-Dexalted.restarted=true"))
		{
			launch.awaitLog("The restarted Java is still 11");
			launch.assertWaiting();
			assertFalse(Files.exists(runtime.resolve("args")));
		}
	}

	/** A runtime folder whose java only writes down the arguments it was started with. */
	private static Path runtime(Path home, String version, String architecture) throws IOException
	{
		Files.createDirectories(home.resolve("bin"));
		// The script writes "$@" to a file named args in the runtime folder, one level above bin.
		Files.writeString(home.resolve("bin/java"), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/../args\"\n");
		// Without the executable bit, starting this java would fail.
		home.resolve("bin/java").toFile().setExecutable(true);
		Files.writeString(home.resolve("release"), "JAVA_VERSION=\"" + version + "\"\n"
			+ (architecture == null ? "" : "OS_ARCH=\"" + architecture + "\"\n"));
		return home;
	}
}
