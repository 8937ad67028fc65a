package jalvazo.inquiry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jalvazo.FXTestSupport;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.env.Environments;
import jalvazo.com.fx.FXThread;
import jalvazo.com.math.Matrix3D;
import jalvazo.project.Project;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The loopback API answers "model" with the selected project's CIF and anything else with an
 * error line.
 */
class InquiryManagerTest {

    @TempDir
    File directory;

    @Test
    void modelGivesCifOtherRequestsAnError() throws Exception {
        FXTestSupport.startToolkit();

        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Environments.getProp().setProperty("inquiry_port", port);

        Cell cell = new Cell(Matrix3D.unit(3.0));
        cell.addAtom("H", 0.5, 0.5, 0.5);
        File file = new File(this.directory, "inquiry.cif");
        AtomsWriter.writeCell(cell, file);
        Project project = Project.openFile(file);

        // The main window's controller, as NLFXMain makes it (its constructor is the package's).
        Constructor<NLFXMainController> constructor = NLFXMainController.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        NLFXMainController controller = constructor.newInstance();
        FXThread<Project> thread = new FXThread<>(() -> {
            FXMLLoader loader = new FXMLLoader(NLFXMain.class.getResource("NLFXMain.fxml"));
            loader.setController(controller);
            loader.load();
            return controller.showProject(project, false);
        });
        assertEquals(project, thread.getResult());

        InquiryManager.getInstance().start(controller);
        assertEquals(AtomsWriter.toCIF(project.getCell()), ask(port, "model"));
        assertEquals("ERROR unknown request: cell" + System.lineSeparator(), ask(port, "cell"));
    }

    private static String ask(int port, String request) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            writer.println(request);
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
