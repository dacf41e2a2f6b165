// Stand-in for the web backend (api.php), which can't be had here: a small program of its own.
// As a licence server it always refuses: every action=check gets HTTP 403 and no body.
// action=get_version&product=P names the highest version of P among the firmware files of FOLDER,
// named P-CODE-NAME.bin, with a url to its download under /firmware/. Anything else: 404.
// Run: java stubs/backend/BackendStandIn.java PORT FOLDER   (PORT 0: any free port; prints its base URL)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {
    static final Pattern FIRMWARE = Pattern.compile("(.+)-(\\d+)-(.+)\\.bin");

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/api.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.contains("action=check")) {
                exchange.sendResponseHeaders(403, -1);
            } else if (query != null && query.contains("action=get_version")) {
                String product = query.replaceAll(".*product=([^&]*).*", "$1");
                Matcher best = null;
                for (String name : folder.list()) {
                    Matcher m = FIRMWARE.matcher(name);
                    if (m.matches() && m.group(1).equals(product)
                            && (best == null || Integer.parseInt(m.group(2)) > Integer.parseInt(best.group(2)))) {
                        best = m;
                    }
                }
                if (best == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, ("{\"versionCode\":" + best.group(2) + ",\"versionName\":\"" + best.group(3)
                            + "\",\"url\":\"" + base + "firmware/" + best.group() + "\"}").getBytes(StandardCharsets.UTF_8));
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.createContext("/firmware/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                send(exchange, Files.readAllBytes(file.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println(base);
        System.out.flush();
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
