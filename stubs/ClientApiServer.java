import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Stand-in for the game server's client API, which can't be had here. It serves what
 * ExaltedUpdater reads on 127.0.0.1:8282 (ExaltedUpdater.CLIENT_API_PORT):
 * client/manifest.json and client/ExaltedLauncher.jar.
 *
 * It cannot sign with the maker's key: the manifest carries the signature in CLIENT_JAR.sig
 * when there is one, else an empty one, and the launcher refuses the update.
 *
 * java stubs/ClientApiServer.java CLIENT_JAR VERSION MINIMUM_UPDATER
 */
public class ClientApiServer
{
	public static void main(String[] args) throws IOException
	{
		Path jar = Path.of(args[0]);
		String version = args[1];
		int minimumUpdater = Integer.parseInt(args[2]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8282), 0);
		server.createContext("/client/", exchange ->
		{
			System.out.println("[server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (path.equals("/client/manifest.json"))
			{
				// Hash and size are taken from the jar as it is now.
				byte[] bytes = Files.readAllBytes(jar);
				Path signature = Path.of(jar + ".sig");
				body = String.format("{\"minimumUpdater\": %d, \"version\": \"%s\", \"sha256\": \"%s\","
						+ " \"size\": %d, \"signature\": \"%s\"}",
					minimumUpdater, version, sha256(bytes), bytes.length,
					Files.exists(signature) ? Files.readString(signature).trim() : "")
					.getBytes(StandardCharsets.UTF_8);
			}
			else if (path.equals("/client/ExaltedLauncher.jar"))
			{
				body = Files.readAllBytes(jar);
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		System.out.println("[server] client API on 127.0.0.1:8282 serving " + jar);
	}

	private static String sha256(byte[] data)
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
