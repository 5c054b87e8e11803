/*
 * Stand-in for the app's REST server (http://pharmacy.example/), which can't be had. It is not the
 * real server: a small program on the JDK's HTTP server and org.json that answers the calls the app
 * makes (restapi/...), the image and file paths it loads and the privacy page.
 *
 * The app's JVM reaches it as an HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), so request URIs
 * arrive absolute; only their path is read. Started by scripts/server.sh as
 *     java -cp classes:json.jar Server <port> <folder holding seed.json>
 *
 * It keeps, in memory and starting from seed.json: the catalogue (markets, categories,
 * sub-categories, products with barcodes, sellers and branches with their stock), feeds and banners,
 * provinces with customer-service points and medical networks, medical services, notifications,
 * clinics and consultations, jobs and specialties, survey questions, research files and links, and
 * the users with their carts and orders, wishlists, messages, seller ratings, satisfaction ratings,
 * survey answers, queued e-mails and job applications (with the uploaded CV). Api.java does the work
 * of each call on that state; nothing is written back to the seed file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class Server {

    /** One request as the handlers see it: path segments after the host, and its parameters. */
    static final class Request {
        String method;
        String path;                 // without the leading slash, e.g. "restapi/getUserMsgs/1"
        String[] segments;           // path split on "/", trailing empty segment kept
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();

        String param(String name) {
            return params.get(name);
        }

        /** The path segment at index i, or "" when the path is shorter. */
        String segment(int i) {
            return i < segments.length ? segments[i] : "";
        }
    }

    /** A file part of a multipart/form-data body. */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** An answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(Object json) {
            return json(200, json);
        }

        static Reply error(int status, String message) {
            return json(status, new JSONObject().put("error", message));
        }
    }

    private static byte[] placeholderPng;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/server");
        JSONObject seed = new JSONObject(Files.readString(dir.resolve("seed.json"), StandardCharsets.UTF_8));
        Api api = new Api(seed);
        placeholderPng = makePlaceholderPng();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.createContext("/", exchange -> handle(exchange, api));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Server stand-in listening on 127.0.0.1:" + port);
        System.out.flush();
    }

    private static void handle(HttpExchange exchange, Api api) throws IOException {
        long start = System.nanoTime();
        URI uri = exchange.getRequestURI();
        Reply reply;
        try {
            Request request = parse(exchange);
            if (request.path.startsWith("restapi/")) {
                reply = api.handle(request);
            } else {
                reply = serveFile(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
            if (!head && reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
            System.out.printf(Locale.ROOT, "%s %s -> %d (%d bytes, %d ms)%n", exchange.getRequestMethod(), uri,
                    reply.status, reply.body.length, (System.nanoTime() - start) / 1_000_000);
            System.out.flush();
        }
    }

    // ---------------------------------------------------------------- request parsing

    static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String rawPath = uri.getRawPath() == null ? "/" : uri.getRawPath();
        String[] raw = rawPath.replaceFirst("^/+", "").split("/", -1);
        request.segments = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            request.segments[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        request.path = String.join("/", request.segments);
        if (uri.getRawQuery() != null) {
            parseForm(uri.getRawQuery(), request.params);
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, request);
        } else if (body.length > 0 && (contentType == null
                || contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String contentType, Request request) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = part.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) return;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;   // closing delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            else if (start < body.length && body[start] == '\n') start += 1;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            readPart(Arrays.copyOfRange(body, start, Math.max(start, end)), request);
            pos = next;
        }
    }

    private static void readPart(byte[] part, Request request) {
        int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int skip = 4;
        if (split < 0) {
            split = indexOf(part, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            skip = 2;
        }
        if (split < 0) return;
        String headers = new String(part, 0, split, StandardCharsets.UTF_8);
        byte[] content = Arrays.copyOfRange(part, split + skip, part.length);
        String name = null, fileName = null, type = "application/octet-stream";
        for (String line : headers.split("\r?\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:")) {
                name = headerParam(line, "name");
                fileName = headerParam(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring("content-type:".length()).trim();
            }
        }
        if (name == null) return;
        if (fileName != null) {
            request.files.put(name, new Upload(fileName, type, content));
        } else {
            request.params.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    /** The value of {@code key="..."} (or key=...) in a header line; null when absent. */
    private static String headerParam(String line, String key) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            int eq = piece.indexOf('=');
            if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = piece.substring(eq + 1).trim();
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- pages and files

    private static Reply serveFile(Request request) {
        String path = request.path;
        String lower = path.toLowerCase(Locale.ROOT);
        if (request.segments.length == 3 && path.startsWith("main/privacy/")) {
            return new Reply(200, "text/html; charset=utf-8", privacyPage(request.segment(2)).getBytes(StandardCharsets.UTF_8));
        }
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                || lower.endsWith(".gif") || lower.endsWith(".webp") || lower.endsWith(".bmp")) {
            return new Reply(200, "image/png", placeholderPng);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (lower.endsWith(".pdf")) {
            return new Reply(200, "application/pdf", pdf(name));
        }
        if (lower.endsWith(".txt")) {
            return new Reply(200, "text/plain; charset=utf-8",
                    ("Pharmacy document: " + name + "\n\nThis file is served by the server stand-in.\n").getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(404, "text/plain; charset=utf-8", ("Not found: /" + path + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String privacyPage(String apiKey) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Privacy policy</title></head>\n"
                + "<body>\n<h1>Privacy policy</h1>\n"
                + "<p>This policy applies to the app " + escapeHtml(apiKey) + ".</p>\n"
                + "<p>We store the name, e-mail, address and mobile number you give us to deliver your orders "
                + "and answer your messages. We do not sell your data.</p>\n"
                + "<p>You can change your details in your account or ask us to delete them at any time.</p>\n"
                + "</body></html>\n";
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A solid-colour 64x64 PNG. */
    private static byte[] makePlaceholderPng() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x4D, 0xB6, 0xAC));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF naming the file, with a correct cross-reference table. */
    static byte[] pdf(String title) {
        String text = ("Pharmacy document: " + title).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>");
        objects.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
