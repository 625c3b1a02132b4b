package cdn;

import backend.StandInHttp;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the image host (CDN) that the pay store's art is downloaded from: on 127.0.0.1 at a
 * free port, GET /&lt;name&gt; answers the file of that name in stubs/server/fun-store-img (read from
 * the working directory, the project root under Maven) as image/png, and 404 for any other name.
 */
public final class ImageServer {

    static final Path DIR = Paths.get("stubs/server/fun-store-img");

    private final HttpServer server;

    private ImageServer(HttpServer server) {
        this.server = server;
    }

    public static ImageServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = DIR.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(DIR) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            StandInHttp.send(exchange, body == null ? 404 : 200, "image/png", body == null ? new byte[0] : body);
            exchange.close();
        });
        server.start();
        return new ImageServer(server);
    }

    /** The URL of an image by name, e.g. url("bg.png"). */
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        server.stop(0);
    }
}
