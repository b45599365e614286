// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

import com.evelopers.common.exception.SystemException;
import com.evelopers.unimod.core.stateworks.Event;
import com.evelopers.unimod.runtime.context.StateMachineContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the generated state machines: keeps each machine's config between events and tells
 * the listeners every step.
 */
public abstract class AbstractEventProcessor {

    private final List<EventProcessorListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ExceptionHandler> exceptionHandlers = new CopyOnWriteArrayList<>();
    private ControlledObjectsMap controlledObjectsMap;

    public abstract ModelStructure getModelStructure();

    protected abstract StateMachineConfig process(Event event, StateMachineContext context, StateMachinePath path, StateMachineConfig config) throws SystemException;

    protected abstract StateMachineConfig transiteToStableState(StateMachineContext context, StateMachinePath path, StateMachineConfig config) throws SystemException;

    public void setControlledObjectsMap(ControlledObjectsMap controlledObjectsMap) {
        this.controlledObjectsMap = controlledObjectsMap;
    }

    public void addEventProcessorListener(EventProcessorListener listener) {
        listeners.add(listener);
    }

    public void addExceptionHandler(ExceptionHandler handler) {
        exceptionHandlers.add(handler);
    }

    /**
     * Processes the event at the root machine. A SystemException goes to the exception handlers.
     */
    public void process(Event event, StateMachineContext context) {
        try {
            process(event, context, getModelStructure().getRootPath());
        } catch (SystemException e) {
            for (ExceptionHandler handler : exceptionHandlers) {
                handler.handleException(context, e);
            }
        }
    }

    /**
     * Processes the event at the machine on the path, starting it from Top where no config is
     * kept for the path. A machine that comes to a final state is forgotten, so that its next
     * event starts it again.
     */
    public void process(Event event, StateMachineContext context, StateMachinePath path) throws SystemException {
        ModelStructure structure = getModelStructure();
        String stateMachine = path.getStateMachine();
        StateMachineConfigManager configManager = structure.getConfigManager(stateMachine);
        StateMachineConfig config = configManager.getConfig(path);
        if (config == null) {
            config = transiteToStableState(context, path, structure.getTopConfig(stateMachine));
        }
        config = process(event, context, path, config);
        if (structure.isFinal(stateMachine, config)) {
            configManager.removeConfig(path);
        } else {
            configManager.storeConfig(path, config);
        }
    }

    protected void fireComeToState(StateMachineContext context, StateMachinePath path, String state) {
        listeners.forEach(l -> l.comeToState(context, path, state));
    }

    protected void fireTransitionCandidate(StateMachineContext context, StateMachinePath path, String state, Event event, String transition) {
        listeners.forEach(l -> l.transitionCandidate(context, path, state, event, transition));
    }

    protected void fireTransitionFound(StateMachineContext context, StateMachinePath path, String state, Event event, String transition) {
        listeners.forEach(l -> l.transitionFound(context, path, state, event, transition));
    }

    protected void fireBeforeInputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String inputAction) {
        listeners.forEach(l -> l.beforeInputActionExecution(context, path, transition, inputAction));
    }

    protected void fireAfterInputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String inputAction, Object value) {
        listeners.forEach(l -> l.afterInputActionExecution(context, path, transition, inputAction, value));
    }

    protected void fireBeforeOutputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String outputAction) {
        listeners.forEach(l -> l.beforeOutputActionExecution(context, path, transition, outputAction));
    }

    protected void fireAfterOutputActionExecution(StateMachineContext context, StateMachinePath path, String transition, String outputAction) {
        listeners.forEach(l -> l.afterOutputActionExecution(context, path, transition, outputAction));
    }

    protected void fireBeforeSubmachineExecution(StateMachineContext context, Event event, StateMachinePath path, String state, String submachine) {
        listeners.forEach(l -> l.beforeSubmachineExecution(context, event, path, state, submachine));
    }

    protected void fireAfterSubmachineExecution(StateMachineContext context, Event event, StateMachinePath path, String state, String submachine) {
        listeners.forEach(l -> l.afterSubmachineExecution(context, event, path, state, submachine));
    }
}
