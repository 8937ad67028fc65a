package jalvazo.inquiry;

import jalvazo.app.NLFXMainController;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.env.Environments;
import jalvazo.com.fx.FXThread;
import jalvazo.project.Project;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The program's API for Python scripts: a server on the loopback address only, at the port of the
 * setting "inquiry_port" (38765 by default). A client connects and sends one line:
 * "model" answers the model of the selected project as CIF text; any other request, or no
 * selected project, answers one line starting with "ERROR". The connection then closes.
 */
public final class InquiryManager {

    private static final String PROP_INQUIRY_PORT = "inquiry_port";

    private static final int DEFAULT_PORT = 38765;

    private static final String REQUEST_MODEL = "model";

    private static InquiryManager instance = null;

    public static synchronized InquiryManager getInstance() {
        if (instance == null) {
            instance = new InquiryManager();
        }

        return instance;
    }

    private NLFXMainController controller;

    private ServerSocket serverSocket;

    private InquiryManager() {
        this.controller = null;
        this.serverSocket = null;
    }

    /**
     * Opens the port and answers on a daemon thread; a second call does nothing.
     */
    public synchronized void start(NLFXMainController controller) {
        if (controller == null || this.serverSocket != null) {
            return;
        }

        this.controller = controller;

        int port = Environments.getProp().getIntProperty(PROP_INQUIRY_PORT, DEFAULT_PORT);
        try {
            this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            e.printStackTrace();
            this.serverSocket = null;
            return;
        }

        System.out.println("[Inquiry] listen on " + this.serverSocket.getLocalSocketAddress());
        Thread thread = new Thread(() -> this.run());
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (true) {
            try (Socket socket = this.serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(this.answer(reader.readLine()));
                writer.flush();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String answer(String request) {
        request = request == null ? null : request.trim();
        if (!REQUEST_MODEL.equals(request)) {
            return "ERROR unknown request: " + request + System.lineSeparator();
        }

        // The project and its model belong to the FX thread.
        FXThread<String> thread = new FXThread<>(() -> {
            Project project = this.controller.getSelectedProject();
            return project == null ? null : AtomsWriter.toCIF(project.getCell());
        });
        if (thread.getThrown() != null) {
            thread.getThrown().printStackTrace();
        }

        String cif = thread.getResult();
        return cif == null ? "ERROR no model is selected." + System.lineSeparator() : cif;
    }
}
