import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The launcher started as a user starts it, with `--host 127.0.0.1`, in a child JVM whose home is
 * a folder under target/. A child still running at the end of a test is ended by it.
 */
final class Launch implements AutoCloseable
{
	/**
	 * The child uses the same Java as the JVM running the tests.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	final Path home;
	final Process process;

	/** Options go to the JVM; main is ExaltedStart, or ExaltedStartTest$OldJava for a Java older than 17. */
	Launch(Path home, String main, String... options) throws IOException
	{
		this.home = home;
		// user.home is redirected, so the launcher's .exalted folder is created in this home.
		List<String> command = new ArrayList<>(List.of(JAVA, "-cp",
			"target/classes" + File.pathSeparator + "target/test-classes", "-Duser.home=" + home));
		// Options come before the main class, so they reach the JVM rather than the launcher's
		// arguments.
		command.addAll(Arrays.asList(options));
		command.addAll(List.of(main, "--host", "127.0.0.1"));
		// Console output goes to console.txt; log() reads the launcher's own log file instead.
		process = new ProcessBuilder(command).redirectErrorStream(true)
			.redirectOutput(home.resolve("console.txt").toFile()).start();
	}

	/** An empty home under target/ for one launch. */
	static Path freshHome(String name) throws IOException
	{
		// Made absolute because it is handed to a child as user.home.
		Path home = Path.of("target", "homes", name).toAbsolutePath();
		deleteTree(home);
		return Files.createDirectories(home);
	}

	String log() throws IOException
	{
		return read(home.resolve(".exalted/logs/launcher.log"));
	}

	/** Waits until the log shows the text. */
	void awaitLog(String text) throws Exception
	{
		await(home.resolve(".exalted/logs/launcher.log"), text);
	}

	int exitCode() throws InterruptedException
	{
		// The assertion fails if the child is still running after 30 s; otherwise its exit code is
		// returned.
		assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the launcher did not exit");
		return process.exitValue();
	}

	/** The launcher is still up after a while: a dialog holds it. */
	void assertWaiting() throws InterruptedException
	{
		// Passes only if the child is still running after 2 s.
		assertFalse(process.waitFor(2, TimeUnit.SECONDS), "the launcher exited instead of waiting");
	}

	@Override
	public void close() throws InterruptedException
	{
		process.destroyForcibly().waitFor();
	}

	static void await(Path file, String text) throws Exception
	{
		// Polls every 100 ms for up to 30 s; a file that does not exist yet reads as empty.
		for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; Thread.sleep(100))
		{
			if (read(file).contains(text))
			{
				return;
			}
		}
		fail(file + " never showed \"" + text + "\":\n" + read(file));
	}

	static String read(Path file) throws IOException
	{
		return Files.exists(file) ? Files.readString(file) : "";
	}

	static void deleteTree(Path root) throws IOException
	{
		if (Files.exists(root))
		{
			try (Stream<Path> paths = Files.walk(root))
			{
				// Reverse order visits children before their parents, so each folder is already
				// empty when it is deleted; a failed delete is ignored.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}
}
