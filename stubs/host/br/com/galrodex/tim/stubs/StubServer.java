// Stand-in for the servers the app fetches from (dialer.operator.example, feeds.feedburner.com,
// widgets.example; stubs/hosts points them here): answers GET and POST on 127.0.0.1:80 with the
// file at the request's path under the data folder, the system property stubs.www or stubs/www.
// For /android/now/ it answers the <item> of android/now/items.xml that follows the one whose
// <idi> the query's idi names, the first when that is empty or unknown.
package br.com.galrodex.tim.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", StubServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        File root = new File(System.getProperty("stubs.www", "stubs/www"));
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/android/now/")) {
            File items = new File(root, "android/now/items.xml");
            if (items.isFile())
                body = nextItem(Files.readString(items.toPath()), exchange.getRequestURI().getQuery());
        } else {
            File file = new File(root, path);
            if (file.isFile())
                body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }

    private static byte[] nextItem(String items, String query) {
        Matcher idi = Pattern.compile("(?:^|&)idi=([^&]*)").matcher(query == null ? "" : query);
        String last = idi.find() ? idi.group(1) : "";
        List<String> all = new ArrayList<String>();
        Matcher item = Pattern.compile("<item>.*?</item>", Pattern.DOTALL).matcher(items);
        while (item.find())
            all.add(item.group());
        int next = 0;
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).contains("<idi>" + last + "</idi>"))
                next = (i + 1) % all.size();
        return ("<now>" + all.get(next) + "</now>").getBytes(StandardCharsets.UTF_8);
    }
}
