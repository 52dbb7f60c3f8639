/*
 * STAND-IN for the vendor's licence server, which can't be reached here. It refuses every licence
 * check. Start it with `java standin.LicenceStub PORT` and point the program at it with
 * -Dvalvovo.licence=http://localhost:PORT/licence.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class LicenceStub {

    private final HttpServer server;

    /** Port 0 takes a free port. */
    public LicenceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/licence", exchange -> {
            try (exchange) {
                byte[] refusal = "invalid".getBytes(UTF_8);
                exchange.sendResponseHeaders(403, refusal.length);
                exchange.getResponseBody().write(refusal);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Licence stand-in at " + new LicenceStub(Integer.parseInt(args[0])).address());
    }

    public String address() {
        return "http://localhost:" + server.getAddress().getPort() + "/licence";
    }

    public void stop() {
        server.stop(0);
    }
}
