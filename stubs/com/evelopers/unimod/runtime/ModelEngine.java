// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

import com.evelopers.common.exception.CommonException;

/**
 * Joins an event handler, the event processor, the controlled objects and the event providers.
 */
public class ModelEngine {

    private final StrictHandler handler;
    private final AbstractEventProcessor eventProcessor;
    private final ControlledObjectsManager controlledObjectsManager;
    private final EventProvidersManager eventProvidersManager;

    private ModelEngine(StrictHandler handler, AbstractEventProcessor eventProcessor, ControlledObjectsManager controlledObjectsManager, EventProvidersManager eventProvidersManager) {
        this.handler = handler;
        this.eventProcessor = eventProcessor;
        this.controlledObjectsManager = controlledObjectsManager;
        this.eventProvidersManager = eventProvidersManager;
        handler.setEventProcessor(eventProcessor);
        eventProcessor.setControlledObjectsMap(controlledObjectsManager);
    }

    public static ModelEngine createStandAlone(StrictHandler handler, AbstractEventProcessor eventProcessor, ControlledObjectsManager controlledObjectsManager, EventProvidersManager eventProvidersManager) {
        return new ModelEngine(handler, eventProcessor, controlledObjectsManager, eventProvidersManager);
    }

    public AbstractEventProcessor getEventProcessor() {
        return eventProcessor;
    }

    public EventManager getEventManager() {
        return handler;
    }

    public void start() throws CommonException {
        handler.start();
        controlledObjectsManager.init(this);
        eventProvidersManager.init(this);
    }

    /**
     * Lets the queued events finish, then stops the handler, the event providers and the
     * controlled objects.
     */
    public void dispose() {
        handler.dispose();
        eventProvidersManager.dispose();
        controlledObjectsManager.dispose();
    }
}
