// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

import com.evelopers.unimod.core.stateworks.Event;
import com.evelopers.unimod.runtime.context.StateMachineContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues the events and processes them in order on a thread of its own, from start until dispose.
 */
public class QueuedHandler extends StrictHandler {

    private static final Runnable STOP = () -> { };

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private Thread thread;

    public void start() {
        thread = new Thread(() -> {
            try {
                for (Runnable r = queue.take(); r != STOP; r = queue.take()) {
                    r.run();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "QueuedHandler");
        thread.start();
    }

    /**
     * Returns once the events queued before it are processed.
     */
    public void dispose() {
        queue.add(STOP);
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void handle(Event event, StateMachineContext context) {
        queue.add(() -> super.handle(event, context));
    }
}
