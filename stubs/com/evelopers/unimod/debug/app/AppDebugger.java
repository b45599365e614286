// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
// The debugger's client, an IDE plug-in, is not rebuilt: any socket client can read the messages.
package com.evelopers.unimod.debug.app;

import com.evelopers.unimod.debug.protocol.JavaSpecificMessageCoder;
import com.evelopers.unimod.runtime.ModelEngine;
import com.evelopers.unimod.runtime.logger.SimpleLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application side of the debugger: sends each step of the engine's event processor, one
 * message each, to every client connected to the port on the loopback address.
 */
public class AppDebugger {

    private final int port;
    private final boolean suspend;
    private final JavaSpecificMessageCoder coder;
    private final ModelEngine engine;
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();

    public AppDebugger(int port, boolean suspend, JavaSpecificMessageCoder coder, ModelEngine engine) {
        this.port = port;
        this.suspend = suspend;
        this.coder = coder;
        this.engine = engine;
    }

    /**
     * Listens on the port; with suspend set, returns only once a client has connected.
     */
    public void start() throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        engine.getEventProcessor().addEventProcessorListener(new SimpleLogger(null) {
            protected void write(String message) {
                send(message);
            }
        });
        if (suspend) {
            clients.add(server.accept().getOutputStream());
        }
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    clients.add(server.accept().getOutputStream());
                }
            } catch (IOException e) {
                // the server socket is closed: no more clients
            }
        }, "AppDebugger");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void send(String message) {
        for (OutputStream client : clients) {
            try {
                client.write(coder.encode(message));
            } catch (IOException e) {
                // the client has gone
                clients.remove(client);
            }
        }
    }
}
