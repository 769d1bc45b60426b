import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Launch the real client, updating it first when it's behind.
 *
 * Reads the server's client/manifest.json, verifies its signed hash, downloads
 * the launcher jar when the copy on disk does not match, then runs it
 * in-process. When the manifest or download fails, an existing copy on disk
 * is run instead.
 */
public class ExaltedUpdater
{
	/** Compared against the manifest's minimumUpdater. */
	static final int UPDATER_VERSION = 3;

	/** Default server, overridable with --host. */
	static final String DEFAULT_HOST = "203.0.113.10";
	static final int CLIENT_API_PORT = 8282;

	/** The public download and the page the out-of-date prompt opens. */
	static final String DOWNLOAD_URL = "https://game-site.example/Exalted.jar";
	static final String DOWNLOAD_PAGE = "https://game-site.example";

	/** Ed25519 key the manifest's signature is checked against. */
	static final String PUBLIC_KEY =
		"MCowBQYDK2VwAyEAbfuz9Qo98ytWmjIk6AMNjyVEmE9lVlriH308sWLHR1E=";

	static final Path UPDATER_DIRECTORY =
		Path.of(System.getProperty("user.home"), ".exalted", "updater");
	static final Path LAUNCHER_JAR = UPDATER_DIRECTORY.resolve("ExaltedLauncher.jar");

	static final String LAUNCHER_MAIN = "ExaltedLauncher";

	/** The client's own startup lines, seen in the launcher's stdout. */
	static final String CLIENT_STARTED = "Starting RuneLite";
	static final String LAUNCHER_DOWNLOADING = "Downloading ";

	private ExaltedWindow window;
	private final HttpClient http = HttpClient.newBuilder()
		.followRedirects(HttpClient.Redirect.NORMAL)
		.connectTimeout(Duration.ofSeconds(10))
		.build();

	public static void main(String[] args)
	{
		ExaltedLog.start("updater " + UPDATER_VERSION, args);
		ExaltedUpdater updater = new ExaltedUpdater();
		updater.window = ExaltedWindow.open();
		new Thread(() -> updater.run(args), "exalted-updater").start();
	}

	private void run(String[] args)
	{
		String host = DEFAULT_HOST;
		// The bound keeps a following value in reach, so a trailing --host with nothing after it
		// is ignored, and the last --host given wins.
		for (int i = 0; i + 1 < args.length; i++)
		{
			if (args[i].equals("--host"))
			{
				host = args[i + 1];
			}
		}
		// Both the manifest and the jar are fetched by appending a file name to this base, so it
		// must end in a slash.
		String base = "http://" + host + ":" + CLIENT_API_PORT + "/client/";

		try
		{
			update(base);
		}
		catch (UpdaterOutOfDate e)
		{
			blockOutOfDate();
			return;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// A SecurityException from a bad signature or hash also lands here, so a rejected
			// update still falls back to the jar already on disk.
			if (!Files.exists(LAUNCHER_JAR))
			{
				// Nothing on disk to fall back to.
				fail(t instanceof ManifestUnavailable
					? "Unable to retrieve version from server."
					: "Unable to download the latest client.");
				return;
			}
			// Otherwise run the copy already on disk.
		}

		try
		{
			setStatus("Starting Exalted...", -1);
			launch(args);
		}
		catch (Throwable t)
		{
			(t instanceof InvocationTargetException ? t.getCause() : t).printStackTrace();
			fail("Unable to start Exalted. Please try again later.");
		}
	}

	/** The server could not be asked, or did not answer sensibly. */
	private static final class ManifestUnavailable extends IOException
	{
		ManifestUnavailable(Throwable cause)
		{
			super(cause);
		}
	}

	/** This launcher predates the server's minimum. */
	private static final class UpdaterOutOfDate extends IOException
	{
		UpdaterOutOfDate(String message)
		{
			super(message);
		}
	}

	/**
	 * Download the jar the server's manifest points at, when ours is not it.
	 * Throws when this copy could not be proven current.
	 */
	private void update(String base) throws Exception
	{
		String manifest;
		int minimumUpdater;
		String version, sha256, signature;
		long size;
		try
		{
			manifest = new String(get(base + "manifest.json"), StandardCharsets.UTF_8);
			// A missing field or a non-numeric value both end up as ManifestUnavailable, which
			// picks the "Unable to retrieve version" message.
			minimumUpdater = Integer.parseInt(field(manifest, "minimumUpdater"));
			version = field(manifest, "version");
			sha256 = field(manifest, "sha256");
			size = Long.parseLong(field(manifest, "size"));
			signature = field(manifest, "signature");
		}
		catch (IOException | InterruptedException | NumberFormatException e)
		{
			throw new ManifestUnavailable(e);
		}

		// This is checked before the signature, so a launcher below the minimum always gets the
		// out-of-date prompt, even when the signature would fail.
		if (UPDATER_VERSION < minimumUpdater)
		{
			throw new UpdaterOutOfDate("This launcher (" + UPDATER_VERSION
				+ ") is older than the server's minimum (" + minimumUpdater + ").");
		}

		// The signature covers the hash, so a tampered jar is caught before
		// it touches the disk.
		if (!signed(sha256, signature))
		{
			throw new SecurityException("The client update is not signed by Exalted,"
				+ " so it was not installed.");
		}

		// sha256() yields lowercase hex, so the manifest's hash must be lowercase too. Otherwise
		// the jar is never seen as current, and every fresh download is rejected.
		if (Files.exists(LAUNCHER_JAR)
			&& sha256.equals(sha256(Files.readAllBytes(LAUNCHER_JAR))))
		{
			System.out.println("[updater] client " + version + " is current");
			return;
		}

		System.out.println("[updater] updating the client to " + version);
		setStatus("Updating...", 0);

		byte[] jar = download(base + "ExaltedLauncher.jar", size);
		// The download loop stops once it passes the promised size, so an oversized body fails
		// here on its length.
		if (jar.length != size || !sha256.equals(sha256(jar)))
		{
			throw new SecurityException("The downloaded client did not match its"
				+ " signature, so it was not installed. Please try again.");
		}

		Files.createDirectories(UPDATER_DIRECTORY);
		// The staging file is in the same directory as the target, so ATOMIC_MOVE stays on one
		// file store and a half-written jar is never at LAUNCHER_JAR.
		Path staging = Files.createTempFile(UPDATER_DIRECTORY, "ExaltedLauncher", ".part");
		Files.write(staging, jar);
		Files.move(staging, LAUNCHER_JAR,
			StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Run the launcher in-process and exit once its main returns. */
	private void launch(String[] args) throws Exception
	{
		PrintStream original = System.out;
		// stdout is swapped before the launcher is loaded, so its first lines already pass through
		// LineWatcher. Autoflush pushes each println through at once.
		System.setOut(new PrintStream(new LineWatcher(original), true, StandardCharsets.UTF_8));
		URLClassLoader loader = new URLClassLoader(
			new URL[]{LAUNCHER_JAR.toUri().toURL()},
			ExaltedUpdater.class.getClassLoader());
		loader.loadClass(LAUNCHER_MAIN)
			.getMethod("main", String[].class)
			.invoke(null, (Object) args);
		System.exit(0);
	}

	/** Tap the launcher's stdout for the client's own startup lines. */
	private final class LineWatcher extends OutputStream
	{
		private final PrintStream console;
		private final StringBuilder line = new StringBuilder();

		LineWatcher(PrintStream console)
		{
			this.console = console;
		}

		@Override
		public void write(int b)
		{
			// Every byte reaches the real console first, so the output is unchanged and only a
			// copy is inspected.
			console.write(b);
			if (b != '\n')
			{
				// Each byte becomes one char. The ASCII prefixes still match, but multi-byte UTF-8
				// text is garbled in this copy only.
				line.append((char) b);
				return;
			}
			// An optional "[exalted] " prefix is stripped. A trailing '\r' stays, which does not
			// affect startsWith.
			String text = line.toString().replaceFirst("^\\[exalted] ", "");
			line.setLength(0);
			if (text.startsWith(LAUNCHER_DOWNLOADING))
			{
				// The launcher is downloading; show an indeterminate bar.
				setStatus("Updating...", -1);
			}
			if (text.startsWith(CLIENT_STARTED))
			{
				// The client is starting, so our window goes.
				window.close();
			}
		}
	}

	private boolean signed(String sha256, String signature) throws Exception
	{
		PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(
			new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
		Signature verifier = Signature.getInstance("Ed25519");
		verifier.initVerify(key);
		// The signature covers the ASCII hex text of the hash, not the raw digest bytes.
		verifier.update(sha256.getBytes(StandardCharsets.US_ASCII));
		try
		{
			return verifier.verify(Base64.getDecoder().decode(signature));
		}
		catch (IllegalArgumentException | SignatureException e)
		{
			return false; // not base64, not a signature: same answer as a lie
		}
	}

	private byte[] get(String url) throws IOException, InterruptedException
	{
		HttpResponse<byte[]> response = http.send(request(url),
			HttpResponse.BodyHandlers.ofByteArray());
		// Redirects are followed first, so only the final status counts. Anything but 200 becomes
		// an IOException.
		if (response.statusCode() != 200)
		{
			throw new IOException(url + " returned " + response.statusCode());
		}
		return response.body();
	}

	private byte[] download(String url, long size) throws IOException, InterruptedException
	{
		HttpResponse<InputStream> response = http.send(request(url),
			HttpResponse.BodyHandlers.ofInputStream());
		if (response.statusCode() != 200)
		{
			throw new IOException("The client download returned " + response.statusCode());
		}
		try (InputStream body = response.body())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[16384];
			int read;
			while ((read = body.read(chunk)) != -1)
			{
				out.write(chunk, 0, read);
				// This stops reading and buffering once the size is passed, so memory stays near
				// size plus one chunk.
				if (out.size() > size)
				{
					break; // more than the manifest promised; verification fails next
				}
				// For example, 500,000 of 2,000,000 bytes gives 25. The long multiply avoids int
				// overflow, max(1, size) avoids division by zero, and null keeps the status text.
				setStatus(null, (int) (out.size() * 100L / Math.max(1, size)));
			}
			return out.toByteArray();
		}
	}

	private static HttpRequest request(String url)
	{
		return HttpRequest.newBuilder(URI.create(url))
			.timeout(Duration.ofSeconds(30))
			.header("User-Agent", "ExaltedUpdater/" + UPDATER_VERSION)
			.build();
	}

	/** A string or number out of the manifest. The shapes are ours, so regex stands in for a parser. */
	private static String field(String json, String name) throws IOException
	{
		// The name goes into the pattern unescaped. The first match wins, a string value cannot
		// contain a quote, and a number is an optional minus sign and digits.
		Matcher match = Pattern
			.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))")
			.matcher(json);
		if (!match.find())
		{
			throw new IOException("The update manifest has no " + name);
		}
		return match.group(2) != null ? match.group(2) : match.group(3);
	}

	private static String sha256(byte[] data) throws Exception
	{
		// This produces 64 lowercase hex characters.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
	}

	private void setStatus(String status, int percent)
	{
		window.status(status, percent);
	}

	/**
	 * The server rejected this launcher's version. Offer the download page,
	 * then exit.
	 */
	private void blockOutOfDate()
	{
		String[] options = { "Open game-site.example", "Close" };
		int choice = window.ask(
			"Your Exalted launcher is out of date.\n"
			+ "Please download the latest launcher at game-site.example.",
			options, JOptionPane.WARNING_MESSAGE);
		// Closing the dialog returns -1, which exits without opening anything.
		if (choice == 0)
		{
			try
			{
				Desktop.getDesktop().browse(URI.create(DOWNLOAD_PAGE));
			}
			catch (Exception | Error e)
			{
				window.ask("Open " + DOWNLOAD_PAGE + " in your browser to download it.",
					new String[]{ "OK" }, JOptionPane.INFORMATION_MESSAGE);
			}
		}
		System.exit(1);
	}

	private void fail(String message)
	{
		// close() only queues the dispose, and the failure dialog waits behind it. The frame is
		// therefore no longer displayable, and the dialog opens unparented.
		window.close();
		window.fail(message);
		System.exit(1);
	}
}
