/*
 * Runs Model1EventProcessor in a child JVM and checks it from outside. start launches the program,
 * the test types commands on its standard input, and finish closes that input and returns
 * everything it printed. The second test also connects to the debugger port and reads the step
 * messages as writeUTF strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The program as the README starts it: its commands typed on standard input.
 */
public class ConsoleTest {

    /**
     * Uses the java binary and class path of the test JVM. Options come before the main class, so
     * they are JVM options such as -D properties. Standard error is merged into the output that
     * finish returns.
     */
    private static Process start(String... options) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String option : options) {
            command.add(option);
        }
        command.add("Model1EventProcessor");
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static String finish(Process program) throws Exception {
        // End of input makes the console provider dispose the engine, so the program must then
        // exit with status 0 within 30 seconds.
        program.getOutputStream().close();
        assertTrue("the program ends at the end of its input", program.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
        return new String(program.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void typedCommandsRunTheMachineAndEndOfInputEndsIt() throws Exception {
        Process program = start();
        // Traced: e3 credits 1 and e3 0 is a false coin that prints nothing. e3 2 brings the
        // credit to 3, foo is handed on as an event, and e4 returns the 3 coins.
        program.getOutputStream().write("e3\ne3 0\ne3 2\nfoo\ne4\n".getBytes(StandardCharsets.UTF_8));
        String screen = finish(program);
        assertTrue(screen, screen.contains("Coin accepted: credit 1"));
        assertTrue(screen, screen.contains("Coin accepted: credit 3"));
        assertTrue(screen, screen.contains("Credit returned: 3 coins"));
        assertTrue(screen, screen.contains("[A1/TagReceiving/A3] come to state [s2]"));
    }

    @Test
    public void aDebuggerClientReadsEachStep() throws Exception {
        int port;
        // Port 0 asks the system for a free port, which is released at once so the program can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process program = start("-Ddebugger.port=" + port, "-Ddebugger.suspend=true");
        Socket client = null;
        // The program may not be listening yet, so the connection is retried every 100 ms for up
        // to 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; client == null; Thread.sleep(100)) {
            try {
                client = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                assertTrue("the debugger listens", System.currentTimeMillis() < end);
            }
        }
        client.setSoTimeout(10000);
        OutputStream console = program.getOutputStream();
        console.write("e3\n".getBytes(StandardCharsets.UTF_8));
        console.flush();
        DataInputStream messages = new DataInputStream(client.getInputStream());
        // readUTF reads the length-prefixed framing that JavaSpecificMessageCoder writes. After
        // the first message, later steps are skipped until A3 reaches TrueCoinReceived.
        assertEquals("[A1] come to state [s1]", messages.readUTF());
        String message = messages.readUTF();
        while (!message.equals("[A1/TagReceiving/A3] come to state [TrueCoinReceived]")) {
            message = messages.readUTF();
        }
        client.close();
        finish(program);
    }
}
