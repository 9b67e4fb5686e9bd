/*
 * Stands in for the shop's web site, which can't be had here: server.php (the app's POSTed
 * actions), the picture folders of its three hosts and the QR code page. One server answers for
 * all hosts; the JVM's http.proxyHost and http.proxyPort settings point the app's requests at it.
 * Its catalogue, news and posts are read from catalogue.txt beside this file, in the rows' wire
 * form; its pictures from images/.
 */
package site;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class SiteServer
{
	public static final Path HOME = Paths.get("stubs", "site");
	public static final int PAGE = 30;

	private final HttpServer http;
	private final List<String[]> adver = new ArrayList<>();
	private final List<String[]> news = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	/** password_code -> user_index */
	private final Map<String, Integer> users = new ConcurrentHashMap<>();
	/** password_code -> the code sent by SMS */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	/** The SMS network's stand-in: mobile -> the last code sent to it. */
	public final Map<String, String> sms = new ConcurrentHashMap<>();
	/** Every form the app POSTed, in order. */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

	/** Starts the server on a free port of this machine and points the JVM's HTTP proxy at it. */
	public static SiteServer start() throws IOException
	{
		SiteServer server = new SiteServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
		return server;
	}

	private SiteServer() throws IOException
	{
		for (String row : Files.readAllLines(HOME.resolve("catalogue.txt"), StandardCharsets.UTF_8))
		{
			String[] field = row.split("~", -1);
			if (field[0].equals("adver"))
				adver.add(field);
			else if (field[0].equals("news"))
				news.add(field);
		}
		adver.sort(Comparator.comparingInt((String[] f) -> Integer.parseInt(f[12])).reversed());
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop()
	{
		http.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		try
		{
			if (path.equals("/server.php"))
			{
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Map<String, String> form = parse(body);
				requests.add(form);
				String reply = answer(form);
				reply(exchange, reply == null ? 400 : 200, reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8));
			}
			else if (path.startsWith("/images/news/") || path.startsWith("/images/store/"))
			{
				Path file = HOME.resolve("images").resolve(path.substring(path.lastIndexOf('/') + 1));
				if (Files.isRegularFile(file))
					reply(exchange, 200, Files.readAllBytes(file));
				else
					reply(exchange, 404, new byte[0]);
			}
			else if (path.equals("/phpqrcode-master/index.php"))
			{
				String data = parse(exchange.getRequestURI().getRawQuery()).get("data");
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 240, 240), "PNG", png);
				reply(exchange, 200, png.toByteArray());
			}
			else
				reply(exchange, 404, new byte[0]);
		}
		catch (Exception e)
		{
			reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The reply to one POSTed form, or null for an action server.php does not know. */
	private String answer(Map<String, String> form)
	{
		String action = form.getOrDefault("action", "");
		String password_code = form.getOrDefault("password_code", "");
		switch (action)
		{
			case "signup":
			{
				byte[] bytes = new byte[12];
				random.nextBytes(bytes);
				StringBuilder code = new StringBuilder();
				for (byte b : bytes)
					code.append(String.format("%02x", b));
				int user_index;
				synchronized (users)
				{
					user_index = users.size() + 1;
					users.put(code.toString(), user_index);
				}
				return "signup~" + code + "~" + user_index;
			}
			case "news":
				return news.stream().filter(f -> f[5].equals(form.get("kind"))).map(f -> String.join("~", f)).collect(Collectors.joining("\n"));
			case "view":
				for (String[] f : news)
					if (f[6].equals(form.get("kindex")))
						return String.join("~", f[0], f[1], f[2], f[3], f[4], f[6]);
				return "";
			case "adver":
			{
				int cursor = Integer.parseInt(form.getOrDefault("kindex", "0"));
				String sublist = form.getOrDefault("sublist", "0");
				return adver.stream()
						.filter(f -> cursor == 0 || Integer.parseInt(f[12]) < cursor)
						.filter(f -> sublist.equals("0") || f[4].equals(sublist))
						.limit(PAGE).map(f -> String.join("~", f)).collect(Collectors.joining("\n"));
			}
			case "set_mobile":
			{
				String mobile = form.getOrDefault("mobile", "");
				if (!users.containsKey(password_code) || !mobile.matches("[0-9]{11}"))
					return "invalid.mobile";
				String code = String.format("%04d", random.nextInt(10000));
				codes.put(password_code, code);
				sms.put(mobile, code);
				System.out.println("SMS to " + mobile + ": " + code);
				return "ok";
			}
			case "check_received_sms":
			{
				String code = codes.get(password_code);
				if (code != null && code.equals(form.get("sms_code")))
				{
					codes.remove(password_code);
					return "ok";
				}
				return "invalid.sms_code";
			}
			default:
				return null;
		}
	}

	private static Map<String, String> parse(String form)
	{
		Map<String, String> values = new HashMap<>();
		if (form == null || form.isEmpty())
			return values;
		for (String pair : form.split("&"))
		{
			int at = pair.indexOf('=');
			String name = at < 0 ? pair : pair.substring(0, at);
			String value = at < 0 ? "" : pair.substring(at + 1);
			values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return Collections.unmodifiableMap(values);
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
