// Stands in for the outside HTTP services the app calls, answering on loopback: Google and
// Microsoft translation, Google and the TtsUrlBuilder host's text-to-speech, Bing speech
// recognition, Wiktionary, ip-api.com and the app's message server (pull2 and report). With the
// system property translator.server.url set to baseUrl(), the HTTP stand-in sends
// https://HOST/PATH?Q here as /HOST/PATH?Q, so each path starts with the host the code names.
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class LocalServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final WordList words;
    private final Map<String, String> dictionary;
    private final String messages;
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    private LocalServer(int port) throws IOException {
        try (InputStream in = resource("words.tsv")) {
            words = new WordList(in);
        }
        try (InputStream in = resource("dictionary.json")) {
            dictionary = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, String>>() { }.getType());
        }
        try (InputStream in = resource("messages.json")) {
            messages = new String(readAll(in), StandardCharsets.UTF_8);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "local-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 at the port, or at a free port for 0. */
    public static LocalServer start(int port) {
        try {
            return new LocalServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT", the value for the system property translator.server.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The message reports received, oldest first: each the parameters sent (id, channel, clicked). */
    public List<Map<String, String>> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    public static void main(String[] args) {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Local stand-in server at " + server.baseUrl()
                + " (run the app with -Dtranslator.server.url=" + server.baseUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(params(new String(body, StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/translate.googleapis.com/translate_a/single":
                    googleFree(exchange, params);
                    break;
                case "/translation.googleapis.com/language/translate/v2":
                    googleBatch(exchange, params);
                    break;
                case "/api.microsofttranslator.com/V2/Http.svc/Translate":
                    microsoft(exchange, params);
                    break;
                // Google's translate_tts answers with MP3 audio of a voice. Both text-to-speech
                // paths here answer instead with a WAV of tones built by Wav.speak.
                case "/translate.google.com/translate_tts":
                    speak(exchange, params.get("q"));
                    break;
                case "/tts.speech.example/v1/speak":
                    speak(exchange, params.get("text"));
                    break;
                case "/speech.platform.bing.com/speech/recognition/interactive/cognitiveservices/v1":
                    recognise(exchange, firstPart(body, contentType));
                    break;
                case "/en.wiktionary.org/w/api.php":
                    wiktionary(exchange, params.get("titles"));
                    break;
                case "/ip-api.com/json":
                    ipLocation(exchange);
                    break;
                case "/translate-api.example/v1/messages/pull2":
                    JsonObject reply = reply(JsonParser.parseString(messages.replace("{server}", baseUrl())));
                    send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply));
                    break;
                case "/translate-api.example/v1/messages/report":
                    reports.add(params);
                    send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply(null)));
                    break;
                default:
                    if (path.startsWith("/img/")) {
                        send(exchange, 200, "image/png", png(path.hashCode() & 0xffffff));
                    } else {
                        send(exchange, 404, "text/plain; charset=utf-8", "No stand-in answers " + path);
                    }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void googleFree(HttpExchange exchange, Map<String, String> params) throws IOException {
        String text = params.getOrDefault("q", "");
        String sl = params.get("sl");
        boolean detect = sl == null || sl.isEmpty() || "auto".equals(sl);
        int from = detect ? words.detect(text) : words.column(sl);
        int to = words.column(params.get("tl"));
        if (from < 0 || to < 0) {
            send(exchange, 400, "text/plain; charset=utf-8", "Unsupported language: " + (from < 0 ? sl : params.get("tl")));
            return;
        }
        // Google's reply holds further entries, such as alternatives and dictionary data, and
        // splits text into sentence segments. This reply holds only one segment, [translation,
        // text, null, null, 1], with the language at index 2.
        JsonArray segment = new JsonArray();
        segment.add(words.translate(text, from, to));
        segment.add(text);
        segment.add((JsonElement) null);
        segment.add((JsonElement) null);
        segment.add(1);
        JsonArray segments = new JsonArray();
        segments.add(segment);
        JsonArray reply = new JsonArray();
        reply.add(segments);
        reply.add((JsonElement) null);
        reply.add(detect ? words.code(from) : sl);
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply));
    }

    private void googleBatch(HttpExchange exchange, Map<String, String> params) throws IOException {
        String text = params.get("q");
        int to = words.column(params.get("target"));
        String error = text == null ? "Required parameter: q"
                : isEmpty(params.get("key")) ? "Required parameter: key"
                : to < 0 ? "Invalid target language: " + params.get("target") : null;
        if (error != null) {
            JsonObject data = new JsonObject();
            data.addProperty("text", error);
            JsonObject reply = new JsonObject();
            reply.add("data", data);
            send(exchange, 400, "application/json; charset=utf-8", GSON.toJson(reply));
            return;
        }
        JsonObject item = new JsonObject();
        item.addProperty("text", words.translate(text, words.detect(text), to));
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject batch = new JsonObject();
        batch.add("items", items);
        JsonObject reply = new JsonObject();
        reply.add("batch", batch);
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply));
    }

    private void microsoft(HttpExchange exchange, Map<String, String> params) throws IOException {
        String text = params.getOrDefault("text", "");
        String fromCode = params.get("from");
        int from = isEmpty(fromCode) ? words.detect(text) : words.column(fromCode);
        int to = words.column(params.get("to"));
        if (from < 0 || to < 0) {
            send(exchange, 400, "text/plain; charset=utf-8", "Argument Exception: Parameter '"
                    + (from < 0 ? "from" : "to") + "' has an unsupported value: " + (from < 0 ? fromCode : params.get("to")));
            return;
        }
        String translation = words.translate(text, from, to).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
        send(exchange, 200, "application/xml; charset=utf-8",
                "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">" + translation + "</string>");
    }

    private void speak(HttpExchange exchange, String text) throws IOException {
        if (isEmpty(text)) {
            send(exchange, 400, "text/plain; charset=utf-8", "No text to speak");
            return;
        }
        send(exchange, 200, "audio/wav", Wav.speak(text));
    }

    /**
     * Unlike Bing speech recognition, nothing is recognised here. A recording with sound gives the
     * text "audio of N seconds": for example, 32000 bytes of loud 16 kHz 16-bit mono give 32000 /
     * (16000 * 1 * 2) = 1.0, so "audio of 1.0 seconds". Silent or empty audio gives NoMatch. The
     * reply also lacks the real service's Offset and Duration fields.
     */
    private void recognise(HttpExchange exchange, byte[] audio) throws IOException {
        double seconds = Wav.soundSeconds(audio);
        JsonObject reply = new JsonObject();
        if (seconds <= 0) {
            reply.addProperty("RecognitionStatus", "NoMatch");
        } else {
            String text = String.format(Locale.ROOT, "audio of %.1f seconds", seconds);
            JsonObject best = new JsonObject();
            best.addProperty("Display", text);
            JsonArray nBest = new JsonArray();
            nBest.add(best);
            reply.addProperty("RecognitionStatus", "Success");
            reply.addProperty("DisplayText", text);
            reply.add("NBest", nBest);
        }
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply));
    }

    private void wiktionary(HttpExchange exchange, String title) throws IOException {
        if (title == null) {
            send(exchange, 200, "application/json; charset=utf-8", "{\"batchcomplete\":\"\"}");
            return;
        }
        String word = dictionary.containsKey(title) ? title : title.toLowerCase(Locale.ROOT);
        // the page id is the word's place in dictionary.json; "-1" is the page of a missing word
        int id = new ArrayList<>(dictionary.keySet()).indexOf(word) + 1;
        JsonObject page = new JsonObject();
        if (id > 0) {
            page.addProperty("pageid", id);
        }
        page.addProperty("ns", 0);
        page.addProperty("title", title);
        if (id > 0) {
            page.addProperty("extract", dictionary.get(word));
        } else {
            page.addProperty("missing", "");
        }
        JsonObject pages = new JsonObject();
        pages.add(id > 0 ? String.valueOf(id) : "-1", page);
        JsonObject query = new JsonObject();
        query.add("pages", pages);
        JsonObject reply = new JsonObject();
        reply.addProperty("batchcomplete", "");
        reply.add("query", query);
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply));
    }

    private void ipLocation(HttpExchange exchange) throws IOException {
        Locale locale = Locale.getDefault();
        boolean known = !locale.getCountry().isEmpty();
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.addProperty("country", known ? locale.getDisplayCountry(Locale.ENGLISH) : "United States");
        reply.addProperty("countryCode", known ? locale.getCountry() : "US");
        reply.addProperty("query", exchange.getRemoteAddress().getAddress().getHostAddress());
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply));
    }

    /** The message server's envelope, read by the app as HttpResponseBean. */
    private static JsonObject reply(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("msg", "ok");
        reply.add("data", data);
        return reply;
    }

    /** The bytes of the first part of a multipart/form-data body, or the body itself. */
    private static byte[] firstPart(byte[] body, String contentType) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = null;
        if (contentType != null && contentType.contains("boundary=")) {
            boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        } else if (text.startsWith("--") && text.indexOf("\r\n") > 2) {
            boundary = text.substring(2, text.indexOf("\r\n"));
        }
        int headers = boundary == null ? -1 : text.indexOf("--" + boundary);
        int start = headers < 0 ? -1 : text.indexOf("\r\n\r\n", headers);
        if (start < 0) {
            return body;
        }
        start += 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        return Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }

    /** A 64 x 64 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        int size = 64;
        byte[] rows = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (1 + size * 3) + 1 + x * 3;
                rows[at] = (byte) (rgb >> 16);
                rows[at + 1] = (byte) (rgb >> 8);
                rows[at + 2] = (byte) rgb;
            }
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            deflater.write(rows);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            params.putIfAbsent(name, equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static InputStream resource(String name) {
        InputStream in = LocalServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException("localserver/" + name + " is not on the class path");
        }
        return in;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
