// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

import com.evelopers.unimod.core.stateworks.Event;
import com.evelopers.unimod.runtime.context.StateMachineContext;

/**
 * Told each step an event processor takes; a transition is named source#target#event#guard.
 */
public interface EventProcessorListener {

    void comeToState(StateMachineContext context, StateMachinePath path, String state);

    void transitionCandidate(StateMachineContext context, StateMachinePath path, String state, Event event, String transition);

    void transitionFound(StateMachineContext context, StateMachinePath path, String state, Event event, String transition);

    void beforeInputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String inputAction);

    void afterInputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String inputAction, Object value);

    void beforeOutputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String outputAction);

    void afterOutputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String outputAction);

    void beforeSubmachineExecution(StateMachineContext context, Event event, StateMachinePath path, String state, String submachine);

    void afterSubmachineExecution(StateMachineContext context, Event event, StateMachinePath path, String state, String submachine);
}
