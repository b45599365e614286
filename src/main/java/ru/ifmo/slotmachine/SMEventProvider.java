package ru.ifmo.slotmachine;

import com.evelopers.unimod.core.stateworks.Event;
import com.evelopers.unimod.runtime.EventProvider;
import com.evelopers.unimod.runtime.ModelEngine;
import com.evelopers.unimod.runtime.context.StateMachineContextImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * The machine's console (p1). Each line of standard input names one event (e2 ... e9) and is
 * handed to the engine with a new context; after e3 may come the coin's value, 1 where none is
 * given. At the end of input the engine is disposed, so the queued events finish.
 */
public class SMEventProvider implements EventProvider {

    /**
     * dispose() runs on another thread than the reader, so the flag must be volatile for the
     * reader to see it.
     */
    private volatile boolean reading = false;

    public void init(final ModelEngine engine) {
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        reading = true;
        new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null && reading; line = in.readLine()) {
                    // A blank line gives no words, which is why words[0] is guarded.
                    String[] words = StringUtils.split(line);
                    String event = (words.length > 0) ? words[0] : "";
                    // A second word that is not a number gives 0, a false coin. With no second
                    // word the coin is 1.
                    int coin = (words.length > 1) ? NumberUtils.toInt(words[1]) : 1;
                    engine.getEventManager().handle(
                        new Event(event), 
                        new StateMachineContextImpl(Collections.singletonMap(SMControlledObj.COIN, coin)));
                }
            } catch (IOException e) {
                // Input that can't be read is taken as its end.
            }
            // Only the end of input disposes the engine. Once dispose() has cleared reading, the
            // thread ends without disposing it again.
            if (reading) {
                engine.dispose();
            }
        }, "p1").start();
    }

    /**
     * Stops the reading.
     */
    public void dispose() {
        reading = false;
    }
}
