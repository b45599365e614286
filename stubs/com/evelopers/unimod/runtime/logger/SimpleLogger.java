// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime.logger;

import com.evelopers.unimod.core.stateworks.Event;
import com.evelopers.unimod.runtime.EventProcessorListener;
import com.evelopers.unimod.runtime.StateMachinePath;
import com.evelopers.unimod.runtime.context.StateMachineContext;

import org.apache.commons.logging.Log;

/**
 * Logs each step of the event processor at info level, one line each.
 */
public class SimpleLogger implements EventProcessorListener {

    private final Log log;

    public SimpleLogger(Log log) {
        this.log = log;
    }

    protected void write(String message) {
        log.info(message);
    }

    public void comeToState(StateMachineContext context, StateMachinePath path, String state) {
        write("[" + path + "] come to state [" + state + "]");
    }

    public void transitionCandidate(StateMachineContext context, StateMachinePath path, String state, Event event, String transition) {
        write("[" + path + "] in state [" + state + "] on event [" + event + "] try transition [" + transition + "]");
    }

    public void transitionFound(StateMachineContext context, StateMachinePath path, String state, Event event, String transition) {
        write("[" + path + "] in state [" + state + "] on event [" + event + "] found transition [" + transition + "]");
    }

    public void beforeInputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String inputAction) {
        write("[" + path + "] transition [" + transition + "] calls input action [" + inputAction + "]");
    }

    public void afterInputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String inputAction, Object value) {
        write("[" + path + "] transition [" + transition + "] input action [" + inputAction + "] = " + value);
    }

    public void beforeOutputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String outputAction) {
        write("[" + path + "] transition [" + transition + "] calls output action [" + outputAction + "]");
    }

    public void afterOutputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String outputAction) {
        write("[" + path + "] transition [" + transition + "] output action [" + outputAction + "] done");
    }

    public void beforeSubmachineExecution(StateMachineContext context, Event event, StateMachinePath path, String state, String submachine) {
        write("[" + path + "] in state [" + state + "] on event [" + event + "] runs submachine [" + submachine + "]");
    }

    public void afterSubmachineExecution(StateMachineContext context, Event event, StateMachinePath path, String state, String submachine) {
        write("[" + path + "] in state [" + state + "] on event [" + event + "] submachine [" + submachine + "] done");
    }
}
