// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime.context;

/**
 * Passed with an event to every action: it carries the event's parameters by name.
 */
public interface StateMachineContext {

    /**
     * Null where the event has no parameter of that name.
     */
    Object getParameter(String name);
}
