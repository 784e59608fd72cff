/*
 * Two handlers on one JDK HttpServer share the served folder. The info handler picks the highest
 * zip version for a model. It then builds an XML document whose download address points back at
 * the download handler of this same server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the firmware server, on 127.0.0.1 at a free port. It serves the folder given to
 * it: {@code <folder>/<model name>/<version>.zip}, with the release notes, one per line, in
 * {@code <version>.txt} beside it. For a model it answers the newest version it holds as the
 * firmware document, and the zip itself at the document's download address; a model or file it
 * does not hold gets 404.
 */
public class FirmwareServer implements Closeable {
    private final HttpServer server;
    private final File folder;

    public FirmwareServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/common/support/firmware/downloadUrlList.do", this::firmwareInfo);
        server.createContext("/download.do", this::download);
        server.start();
    }

    /** The base address to give the app's server setting. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void firmwareInfo(HttpExchange exchange) throws IOException {
        String model = query(exchange).getOrDefault("prd_mdl_name", "");
        String version = newestVersion(model);
        if (version == null) {
            send(exchange, 404, "text/plain", ("no firmware for " + model).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File notesFile = new File(new File(folder, model), version + ".txt");
        String notes = notesFile.isFile()
                ? String.join("\n", Files.readAllLines(notesFile.toPath(), StandardCharsets.UTF_8)).trim()
                : "Firmware " + version;
        String url = address() + "/download.do?model=" + model + "&file=" + version + ".zip";
        String document = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FirmwareInfo>"
                + "<FWVersion>" + version + "</FWVersion>"
                + "<DownloadURL>" + url.replace("&", "&amp;") + "</DownloadURL>"
                + "<Description><![CDATA[<" + version + ">\n" + notes + "\n</" + version + ">]]></Description>"
                + "<DescriptionKor><![CDATA[" + notes.replace("\n", "#") + "]]></DescriptionKor>"
                + "</FirmwareInfo>\n";
        send(exchange, 200, "application/xml", document.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String model = query.getOrDefault("model", "");
        String name = query.getOrDefault("file", "");
        File file = new File(new File(folder, model), name);
        if (!isPlainName(model) || !isPlainName(name) || !name.endsWith(".zip") || !file.isFile()) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/zip", Files.readAllBytes(file.toPath()));
    }

    private String newestVersion(String model) {
        File[] zips = isPlainName(model) ? new File(folder, model).listFiles((dir, name) -> name.endsWith(".zip")) : null;
        String newest = null;
        for (File zip : zips == null ? new File[0] : zips) {
            String version = zip.getName().substring(0, zip.getName().length() - ".zip".length());
            if (newest == null || compareVersions(version, newest) > 0) {
                newest = version;
            }
        }
        return newest;
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    static int compareVersions(String a, String b) {
        String[] partsA = a.split("[._]");
        String[] partsB = b.split("[._]");
        for (int i = 0; i < Math.min(partsA.length, partsB.length); i++) {
            int result;
            try {
                result = Long.compare(Long.parseLong(partsA[i]), Long.parseLong(partsB[i]));
            } catch (NumberFormatException e) {
                result = partsA[i].compareTo(partsB[i]);
            }
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(partsA.length, partsB.length);
    }

    private static boolean isPlainName(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                result.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
