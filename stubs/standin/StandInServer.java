/*
 * Serves a folder over HTTP, a paced looping WAV stream at /live and a Shoutcast-style status line
 * at /7.html, with listener counts kept under the server's lock. Unlike a real Shoutcast station,
 * the stream is raw WAV, and the status title is only the stream file's name.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote host and the radio station that the app's remote and live tracks point
 * at (see README): it serves the files of a folder, a live stream at /live that loops one WAV file
 * of it at its own byte rate, and the station's Shoutcast status line at /7.html (listeners counted
 * from the open /live connections). Run: java -cp target/classes standin.StandInServer [port]
 * [folder] [stream file] [max listeners].
 */
public class StandInServer
{
	private final HttpServer server;
	private final File folder;
	private final String streamName;
	private final int maxListeners;
	private final Set<String> uniqueListeners = new HashSet<>();
	private int listeners, peakListeners;

	public StandInServer(int port, File folder, String streamName, int maxListeners) throws IOException
	{
		this.folder = folder;
		this.streamName = streamName;
		this.maxListeners = maxListeners;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serveFile);
		server.createContext("/live", this::serveStream);
		server.createContext("/7.html", this::serveStatus);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void serveFile(HttpExchange exchange) throws IOException
	{
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath()))
		{
			send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg"
				: name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private void serveStatus(HttpExchange exchange) throws IOException
	{
		File stream = new File(folder, streamName);
		String line;
		synchronized (this)
		{
			// The fields follow the Shoutcast 7.html order: current, status, peak, max, unique,
			// bitrate in kbps, title. Here the bitrate is the WAV byte rate times 8 over 1000, so
			// 8000 bytes per second gives 64.
			line = listeners + "," + (stream.isFile() ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
					+ uniqueListeners.size() + "," + (stream.isFile() ? byteRate(Files.readAllBytes(stream.toPath())) * 8 / 1000 : 0)
					+ "," + streamName.replaceFirst("\\.[^.]*$", "");
		}
		send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the WAV header once, then its samples over and over, paced at the file's byte rate. */
	private void serveStream(HttpExchange exchange) throws IOException
	{
		File stream = new File(folder, streamName);
		if (!stream.isFile())
		{
			send(exchange, 404, "text/html", new byte[0]);
			return;
		}
		byte[] wav = Files.readAllBytes(stream.toPath());
		int data = dataOffset(wav), rate = byteRate(wav);
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.getResponseHeaders().set("icy-name", streamName);
		exchange.sendResponseHeaders(200, 0);
		synchronized (this)
		{
			peakListeners = Math.max(peakListeners, ++listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(wav, 0, data);
			while (true)
			{
				for (int offset = data; offset < wav.length; offset += rate / 10)
				{
					out.write(wav, offset, Math.min(rate / 10, wav.length - offset));
					out.flush();
					Thread.sleep(100);
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The listener went away.
		}
		finally
		{
			synchronized (this)
			{
				listeners--;
			}
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Returns the offset of the samples, just past the "data" chunk's header. */
	private static int dataOffset(byte[] wav)
	{
		ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		int offset = 12;
		while (offset + 8 <= wav.length && !"data".equals(new String(wav, offset, 4, StandardCharsets.US_ASCII)))
			offset += 8 + buffer.getInt(offset + 4);
		return Math.min(offset + 8, wav.length);
	}

	/** Returns the byte rate of the "fmt " chunk, which follows the RIFF header. */
	private static int byteRate(byte[] wav)
	{
		return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File folder = new File(args.length > 1 ? args[1] : "stubs/media");
		String stream = args.length > 2 ? args[2] : "radio.wav";
		int max = args.length > 3 ? Integer.parseInt(args[3]) : 32;
		StandInServer server = new StandInServer(port, folder, stream, max);
		System.out.println("Stand-in server on http://localhost:" + server.getPort() + "/ serving " + folder
				+ " " + Arrays.toString(folder.list()) + ", live stream /live from " + stream);
	}
}
