/*
 * Checks the three ways the licence check ends unlicensed: no license_server_url property, a
 * server that answers 403, and a server that answers 200 with no licence key to verify the answer.
 * A loopback HTTP server on a free port plays both servers, told apart by the request path.
 */
package jalvazo.app.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jalvazo.com.env.Environments;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/**
 * The licence check ends unlicensed without a server, when the server refuses, and when it answers.
 */
class NLFXLicenseCheckerTest {

    private static final String PROP = "license_server_url";

    @Test
    void everyOutcomeIsUnlicensed() throws Exception {
        // The instance is fetched once with null, while the test changes the property between
        // calls to checkLicense.
        NLFXLicenseChecker checker = NLFXLicenseChecker.getInstance(null);
        Environments.getProp().removeProperty(PROP);
        assertEquals("no licence server is set.", checker.checkLicense());

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            // /ok gets 200 and the 3-byte body "yes"; any other path gets 403 with -1, which means
            // no body.
            exchange.sendResponseHeaders(ok ? 200 : 403, ok ? 3 : -1);
            if (ok) {
                exchange.getResponseBody().write("yes".getBytes());
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Environments.getProp().setProperty(PROP, url + "/check");
            assertEquals("the licence server refused or cannot be reached.", checker.checkLicense());

            Environments.getProp().setProperty(PROP, url + "/ok");
            assertEquals("the answer of the licence server cannot be verified without a licence key.", checker.checkLicense());
        } finally {
            // Stops the server at once and removes the property so that later tests see no server.
            server.stop(0);
            Environments.getProp().removeProperty(PROP);
        }
    }
}
