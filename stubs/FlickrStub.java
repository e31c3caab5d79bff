/*
 * A stand-in for Flickr, which can't be reached here. It plays one account, whose photo sets are
 * the titles it is started with, keeps its state in memory and serves only the calls the library
 * makes, checking the API key, the signature and the token's permission as Flickr does. Sign-in
 * is not rebuilt: fetching an authentication URL approves its frob as that account.
 * The JVM reaches it through its proxy settings: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT
 * Start: java stubs/FlickrStub.java PORT API_KEY SECRET [SET_TITLE...]
 */
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlickrStub {
	public static final String		NSID		= "10000001@N01";
	public static final String		USER_NAME	= "standin";
	public static final String		REAL_NAME	= "Stand In";
	private static final Pattern		PART_NAME	= Pattern.compile("name=\"([^\"]*)\"");

	public static class Photo {
		public final String		title;
		public final int		size;
		public volatile Integer		license;

		Photo(String title, int size) {
			this.title = title;
			this.size = size;
		}
	}

	public static class PhotoSet {
		public final String		title;
		public final List<String>	photoIds	= new CopyOnWriteArrayList<>();

		PhotoSet(String title) {
			this.title = title;
		}
	}

	private static class Fail extends Exception {
		final int	code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public final Map<String, Photo>		photos		= new ConcurrentHashMap<>();
	public final Map<String, PhotoSet>	sets		= Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<String, String>	frobPerms	= new HashMap<>();	// null until the user approves
	private final Map<String, String>	tokenPerms	= new HashMap<>();
	private final String			apiKey;
	private final String			secret;
	private HttpServer			server;
	private long				lastId		= 72157000;

	private FlickrStub(String apiKey, String secret, String... setTitles) {
		this.apiKey = apiKey;
		this.secret = secret;
		for (String title : setTitles) {
			sets.put(nextId(), new PhotoSet(title));
		}
	}

	/** Starts the stand-in on the port (0 takes a free one). */
	public static FlickrStub start(int port, String apiKey, String secret, String... setTitles) throws IOException {
		FlickrStub stub = new FlickrStub(apiKey, secret, setTitles);
		stub.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		return stub;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		FlickrStub stub = start(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		System.out.println("Flickr stand-in on port " + stub.getPort() + ", sets: " + stub.sets.size());
	}

	private String nextId() {
		return String.valueOf(++lastId);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> params = new TreeMap<>();
		byte[] photo = null;
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			for (String part : body.split(Pattern.quote(boundary))) {
				int headerEnd = part.indexOf("\r\n\r\n");
				Matcher name = PART_NAME.matcher(part);
				if (headerEnd < 0 || !name.find()) continue;
				byte[] value = part.substring(headerEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
				if (part.substring(0, headerEnd).contains("filename=")) photo = value;
				else params.put(name.group(1), new String(value, UTF_8));
			}
		}
		else {
			readForm(exchange.getRequestURI().getRawQuery(), params);
			readForm(body, params);
		}
		String answer;
		try {
			answer = "<rsp stat=\"ok\">" + serve(exchange.getRequestURI().getPath(), params, photo) + "</rsp>";
		}
		catch (Fail f) {
			answer = "<rsp stat=\"fail\"><err code=\"" + f.code + "\" msg=\"" + f.getMessage() + "\"/></rsp>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + answer).getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private static void readForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
	}

	/** The signature covers every parameter but itself; an upload's photo is not among them. */
	private String serve(String path, Map<String, String> params, byte[] photo) throws Fail {
		if (!apiKey.equals(params.get("api_key"))) throw new Fail(100, "Invalid API Key (Key not found)");
		StringBuilder signed = new StringBuilder(secret);
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!param.getKey().equals("api_sig")) signed.append(param.getKey()).append(param.getValue());
		}
		if (!md5(signed.toString()).equals(params.get("api_sig"))) throw new Fail(96, "Invalid signature");
		String token = params.get("auth_token");
		String perms = token == null ? "none" : tokenPerms.get(token);
		if (perms == null) throw new Fail(98, "Invalid auth token");
		String frob = params.get("frob");

		// Real Flickr shows a sign-in page here and approves the frob only once the user confirms;
		// this stub approves it at once, for the perms in the URL, and answers with XML.
		if (path.equals("/services/auth/")) {
			if (!frobPerms.containsKey(frob)) throw new Fail(108, "Invalid frob");
			frobPerms.put(frob, params.get("perms"));
			System.out.println("frob " + frob + " approved by " + USER_NAME + " for " + params.get("perms"));
			return "<frob>" + frob + "</frob>";
		}
		if (path.equals("/services/upload/")) {
			requireWrite(perms);
			String id = nextId();
			photos.put(id, new Photo(params.get("title"), photo.length));
			System.out.println("photo " + id + " uploaded: \"" + params.get("title") + "\", " + photo.length + " bytes");
			return "<photoid>" + id + "</photoid>";
		}
		String method = path.equals("/services/rest/") ? params.get("method") : path;
		switch (String.valueOf(method)) {
			case "flickr.auth.getFrob":
				frob = UUID.randomUUID().toString();
				frobPerms.put(frob, null);
				return "<frob>" + frob + "</frob>";
			case "flickr.auth.getToken":
				perms = frobPerms.get(frob);
				if (perms == null) throw new Fail(108, "Invalid frob");
				frobPerms.remove(frob);
				token = UUID.randomUUID().toString();
				tokenPerms.put(token, perms);
				System.out.println("token " + token + " issued for " + perms);
				return auth(token, perms);
			case "flickr.auth.checkToken":
				if (token == null) throw new Fail(98, "Invalid auth token");
				return auth(token, perms);
			case "flickr.photosets.getList":
				StringBuilder list = new StringBuilder("<photosets>");
				synchronized (sets) {
					for (Map.Entry<String, PhotoSet> set : sets.entrySet()) {
						list.append("<photoset id=\"" + set.getKey() + "\" owner=\"" + NSID + "\" photos=\""
										+ set.getValue().photoIds.size() + "\"><title>" + escape(set.getValue().title)
										+ "</title><description></description></photoset>");
					}
				}
				return list + "</photosets>";
			case "flickr.photosets.addPhoto":
				requireWrite(perms);
				PhotoSet set = sets.get(params.get("photoset_id"));
				String photoId = params.get("photo_id");
				if (set == null) throw new Fail(1, "Photoset not found");
				if (!photos.containsKey(photoId)) throw new Fail(2, "Photo not found");
				if (set.photoIds.contains(photoId)) throw new Fail(3, "Photo already in set");
				set.photoIds.add(photoId);
				System.out.println("photo " + photoId + " added to set \"" + set.title + "\"");
				return "";
			case "flickr.photos.licenses.setLicense":
				requireWrite(perms);
				Photo licensed = photos.get(params.get("photo_id"));
				if (licensed == null) throw new Fail(2, "Photo not found");
				licensed.license = Integer.valueOf(params.get("license_id"));
				System.out.println("photo " + params.get("photo_id") + " licence set to " + licensed.license);
				return "";
			default:
				throw new Fail(112, "Method \"" + escape(String.valueOf(method)) + "\" not found");
		}
	}

	private static void requireWrite(String perms) throws Fail {
		if (!perms.equals("write") && !perms.equals("delete")) throw new Fail(99, "Insufficient permissions");
	}

	private static String auth(String token, String perms) {
		return "<auth><token>" + token + "</token><perms>" + perms + "</perms><user nsid=\"" + NSID + "\" username=\""
				+ USER_NAME + "\" fullname=\"" + REAL_NAME + "\"/></auth>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
