package web;

import backend.StandInHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's web site that the game opens in FPCWebView, which cannot be had here.
 * It serves, on 127.0.0.1 at a free port, two pages: "/" (an event page with a link to "/news", a
 * file input and the function onGameMessage that the game calls through callJs) and "/news" (a
 * page whose button calls the game through location = "fpcapi://..."). Any other path is a 404,
 * as a missing image or favicon is on a real site.
 */
public final class GamePageServer {

    private static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title>"
            + "<script>function onGameMessage(text) { document.getElementById('msg').textContent = text; }</script>"
            + "</head><body><h1>%s</h1><p id=\"msg\"></p>";

    private final HttpServer server;
    private final Map<String, String> pages = new HashMap<>();

    private GamePageServer() throws IOException {
        pages.put("/", String.format(HEAD, "Events", "Winter event") + "<img src=\"/banner.png\">"
                + "<a href=\"/news\">News</a><input type=\"file\" accept=\"image/*\"></body></html>");
        pages.put("/news", String.format(HEAD, "News", "News")
                + "<button onclick=\"location = 'fpcapi://share?channel=friends&text=winter%20event'\">Share</button>"
                + "</body></html>");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
    }

    public static GamePageServer start() {
        try {
            GamePageServer pageServer = new GamePageServer();
            pageServer.server.start();
            return pageServer;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1", e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String page = pages.get(exchange.getRequestURI().getPath());
        byte[] body = (page != null ? page : "<html><body>Not found</body></html>").getBytes(StandardCharsets.UTF_8);
        StandInHttp.send(exchange, page != null ? 200 : 404, "text/html; charset=utf-8", body);
    }
}
