// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

import com.evelopers.unimod.core.stateworks.Event;
import com.evelopers.unimod.runtime.context.StateMachineContext;

/**
 * Processes each event at once, in the caller's thread.
 */
public class StrictHandler implements EventManager {

    private AbstractEventProcessor eventProcessor;

    void setEventProcessor(AbstractEventProcessor eventProcessor) {
        this.eventProcessor = eventProcessor;
    }

    public void start() {
    }

    public void dispose() {
    }

    public void handle(Event event, StateMachineContext context) {
        eventProcessor.process(event, context);
    }
}
