/*
 * Runs the whole start of the updater in a child JVM against ClientApiServer, a separate process
 * started from source that binds the client API port. A client jar is compiled once from
 * stubs/ExaltedLauncher.java and is both served and copied into test homes. Each test starts at
 * most one server and kills it afterwards, so the port is free for the next test. Results are read
 * from the launcher log, the server's request output and the exit code.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The updater against the server stand-in, with the client stand-in's jar. */
class ExaltedUpdaterTest
{
	/**
	 * Built once before all tests, then copied into homes and passed to the server.
	 */
	private static final Path CLIENT = Path.of("target", "ExaltedLauncher.jar");

	private Process server;

	/** Builds the client stand-in's jar as the README does. */
	@BeforeAll
	static void buildClient() throws Exception
	{
		Path bin = Path.of(System.getProperty("java.home"), "bin");
		// javac compiles against target/classes because the class prints ExaltedUpdater's
		// constants; jar then packs only that one class file.
		for (String[] command : new String[][]{
			{ bin.resolve("javac").toString(), "-cp", "target/classes", "-d", "target/stub", "stubs/ExaltedLauncher.java" },
			{ bin.resolve("jar").toString(), "cf", CLIENT.toString(), "-C", "target/stub", "ExaltedLauncher.class" } })
		{
			// inheritIO shows compiler output, and a non-zero exit fails every test in the class.
			assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		}
	}

	@AfterEach
	void stopServer() throws InterruptedException
	{
		if (server != null)
		{
			// Killed and awaited so that the next test's server can bind the same port.
			server.destroyForcibly().waitFor();
		}
	}

	/** Starts the server stand-in and gives back where it prints the requests it serves. */
	private Path startServer(String minimumUpdater) throws Exception
	{
		Path output = Launch.freshHome("server").resolve("server.txt");
		// Runs the server from source with the java launcher; its arguments are the jar, the
		// version 1.0 and the minimum updater version given here.
		server = new ProcessBuilder(Launch.JAVA, "stubs/ClientApiServer.java", CLIENT.toString(), "1.0",
			minimumUpdater).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		// Waits for the startup line so the launcher cannot ask before the server listens.
		Launch.await(output, "[server] client API");
		return output;
	}

	private static Path homeWithClient(String name, byte[] jar) throws Exception
	{
		Path home = Launch.freshHome(name);
		Path updater = Files.createDirectories(home.resolve(".exalted/updater"));
		// Placed where the updater looks for a client already on disk.
		Files.write(updater.resolve("ExaltedLauncher.jar"), jar);
		return home;
	}

	@Test
	void aRefusedUpdateRunsTheClientOnDisk() throws Exception
	{
		// With minimum 3 the updater may update, but the manifest's signature is empty, so the
		// update is refused and the jar on disk runs with exit code 0.
		startServer("3");
		try (Launch launch = new Launch(homeWithClient("client", Files.readAllBytes(CLIENT)), "ExaltedStart"))
		{
			assertEquals(0, launch.exitCode());
			String log = launch.log();
			assertTrue(log.contains("The client update is not signed by Exalted"), log);
			assertTrue(log.contains("\n" + ExaltedUpdater.LAUNCHER_DOWNLOADING), log);
			assertTrue(log.contains("\n" + ExaltedUpdater.CLIENT_STARTED + " --host 127.0.0.1\n"), log);
		}
	}

	@Test
	void anUpdaterBelowTheMinimumWaitsAtThePromptInsteadOfRunningTheClient() throws Exception
	{
		// A minimum of 4, above the updater's own version 3, must stop the updater at a prompt
		// before any client runs.
		Path requests = startServer("4");
		try (Launch launch = new Launch(homeWithClient("outdated", Files.readAllBytes(CLIENT)), "ExaltedStart"))
		{
			// Waiting for the manifest request makes sure the prompt check comes after the updater
			// has asked.
			Launch.await(requests, "GET /client/manifest.json");
			launch.assertWaiting();
			assertFalse(launch.log().contains(ExaltedUpdater.CLIENT_STARTED), launch.log());
			assertFalse(launch.log().contains("SecurityException"), launch.log());
		}
	}

	@Test
	void noServerAndNoClientFailsWithoutRunningOne() throws Exception
	{
		// With no server and no client on disk, the updater reports ManifestUnavailable and never
		// tries to load a client class.
		try (Launch launch = new Launch(Launch.freshHome("offline"), "ExaltedStart"))
		{
			launch.awaitLog("ExaltedUpdater$ManifestUnavailable");
			launch.assertWaiting();
			assertFalse(launch.log().contains("ClassNotFoundException"), launch.log());
		}
	}

	@Test
	void aClientThatCannotStartFails() throws Exception
	{
		// An empty jar exists, so loading the launcher class fails and a dialog waits instead of
		// the JVM exiting.
		try (Launch launch = new Launch(homeWithClient("broken", new byte[0]), "ExaltedStart"))
		{
			launch.awaitLog("java.lang.ClassNotFoundException: " + ExaltedUpdater.LAUNCHER_MAIN);
			launch.assertWaiting();
		}
	}
}
