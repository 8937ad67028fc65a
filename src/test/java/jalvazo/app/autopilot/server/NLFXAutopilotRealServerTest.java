/*
 * Tests the real Autopilot server client against a stub service that runs as a child Java process.
 * startStub picks a free port, launches the stub source file with that port, waits for its start
 * line and points the autopilot_server_url property at it; stopStub kills the process and removes
 * the property. The tests cover the statement round trip, the service's error for plain words,
 * cancelling a request that never gets an answer, and the missing speech key.
 */
package jalvazo.app.autopilot.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jalvazo.com.env.Environments;

/**
 * The real server and the speech key against the stand-in service of stubs/autopilot, run as a
 * child process.
 */
class NLFXAutopilotRealServerTest {

    /**
     * Property holding the server base URL that the client reads; every test that changes it sets
     * it back.
     */
    private static final String PROP_SERVER_URL = "autopilot_server_url";

    private static Process stub;

    private static String stubUrl;

    @BeforeAll
    static void startStub() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port; the socket is closed at once so the child can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // The java launcher runs the single source file directly; the port is its only argument,
        // and its error stream goes to the test's.
        stub = new ProcessBuilder(java, "stubs/autopilot/AutopilotStub.java", "" + port)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the child prints, so the start line also signals that the child
        // has started.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("[AutopilotStub]"), "stand-in did not start: " + line);
        stubUrl = "http://127.0.0.1:" + port;
        Environments.getProp().setProperty(PROP_SERVER_URL, stubUrl);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
        Environments.getProp().removeProperty(PROP_SERVER_URL);
    }

    /**
     * Statements come back as the script; plain words give the service's error message.
     */
    @Test
    void statementsRoundTripAndPlainWordsGiveTheServiceError() {
        NLFXAutopilotRealServer server = new NLFXAutopilotRealServer();

        NLFXAutopilotServerResult result = server.convertToSource(
                "nanolabo_modeler_super_cell(2, 2, 1); nanolabo_modeler_slab_model([1, 1, 1], 10.0, True, [7.5, 7.5])");
        assertFalse(result.isError());
        // The statements come back split at ';', trimmed and in their original order.
        assertArrayEquals(new String[] { "nanolabo_modeler_super_cell(2, 2, 1)",
                "nanolabo_modeler_slab_model([1, 1, 1], 10.0, True, [7.5, 7.5])" }, result.getSource());

        result = server.convertToSource("make a 2x2x1 supercell");
        assertTrue(result.isError());
        assertEquals("Cannot read the command as Autopilot statements: make a 2x2x1 supercell", result.getErrorMessage());
        // An error from the service does not count as a stop by the user.
        assertFalse(server.isStoppedByUser());
    }

    /**
     * stop() ends a conversion still waiting for its answer, and the server tells it was stopped.
     */
    @Test
    void stopCancelsTheWaitingRequest() throws Exception {
        // This socket accepts connections but never answers, so the conversion keeps waiting.
        try (ServerSocket silent = new ServerSocket(0)) {
            Environments.getProp().setProperty(PROP_SERVER_URL, "http://127.0.0.1:" + silent.getLocalPort());
            NLFXAutopilotRealServer server = new NLFXAutopilotRealServer();
            CompletableFuture<NLFXAutopilotServerResult> future = CompletableFuture.supplyAsync(
                    () -> server.convertToSource("nanolabo_modeler_primitive_cell()"));

            // accept returns only once the request has connected, so stop hits a conversion that
            // is really waiting; the socket stays open until the checks end.
            try (Socket socket = silent.accept()) {
                server.stop();
                // The 10-second bound keeps the test from hanging if stop does not end the
                // request.
                assertTrue(future.get(10, TimeUnit.SECONDS).isError());
                assertTrue(server.isStoppedByUser());
            }
        } finally {
            // Restores the stub URL for the other tests.
            Environments.getProp().setProperty(PROP_SERVER_URL, stubUrl);
        }
    }

    /**
     * The stand-in has no speech key, so voice input gets none.
     */
    @Test
    void standInGivesNoSpeechKey() {
        assertNull(new NLFXAutopilotSpeechKey().getServiceAccount());
    }
}
