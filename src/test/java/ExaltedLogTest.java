/*
 * Checks that ExaltedLog.start, run from a clean state, moves a 1,000,001-byte log whole to
 * launcher.previous.log before it writes. The first start writes a header and the arguments. Later
 * System.out output lands in the log, and a second start adds only a "[log]" line, with no second
 * header.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ExaltedLogTest
{
	@Test
	void startSetsALargeLogAsideThenWritesTheHeaderOnce() throws IOException
	{
		// Cleared so that the first start below runs as the first in this JVM, whatever ran
		// earlier.
		System.clearProperty(ExaltedLog.STARTED);
		Path log = ExaltedLog.FILE.toPath();
		Path previous = log.resolveSibling("launcher.previous.log");
		Files.createDirectories(log.getParent());
		Files.write(log, new byte[1_000_001]);

		ExaltedLog.start("test", new String[]{ "--host", "127.0.0.1" });
		System.out.println("printed");
		ExaltedLog.start("again", new String[]{ "x" });

		assertEquals(1_000_001, Files.size(previous));
		String text = Files.readString(log);
		assertTrue(text.startsWith("\n===== Exalted test "), text);
		assertTrue(text.contains("\nargs: [--host, 127.0.0.1]\nprinted\n[log] again [x]\n"), text);
		assertEquals(text.indexOf("===== Exalted"), text.lastIndexOf("===== Exalted"), text);
	}
}
