// Stand-in for the audio file server and its two redirect endpoints: a local HTTP server for runs and tests.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class LocalAudioServer implements HttpHandler {
    public final String url;
    public volatile String redirect;
    public volatile String redirect2;
    public volatile boolean chunked;
    private final File folder;
    private final HttpServer server;

    public LocalAudioServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        url = "http://127.0.0.1:" + getPort() + "/";
        redirect = url;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setReciterUrls(Map<String, String> urls) {
        redirect2 = encode(urls);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/Audio/redirect.php")) {
            body = redirect.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/Audio/redirect2.php")) {
            String answer = redirect2;
            if (answer == null) {
                Map<String, String> urls = new TreeMap<String, String>();
                File[] dirs = folder.listFiles();
                for (int i = 0; dirs != null && i < dirs.length; i++)
                    if (dirs[i].isDirectory())
                        urls.put(dirs[i].getName(), url + dirs[i].getName() + "/");
                answer = encode(urls);
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
        } else if (path.matches("/[^/.][^/]*/[^/]+\\.mp3")) {
            File file = new File(folder, path.substring(1));
            if (file.isFile())
                body = Files.readAllBytes(file.toPath());
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (body != null && head)
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : chunked ? 0 : body.length);
        if (body != null && !head)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String encode(Map<String, String> urls) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> e : urls.entrySet()) {
            if (json.length() > 1)
                json.append(',');
            json.append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return Base64.getEncoder().encodeToString(json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
