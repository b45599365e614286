// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

import com.evelopers.unimod.core.stateworks.Event;
import com.evelopers.unimod.runtime.context.StateMachineContext;

public interface EventManager {

    void handle(Event event, StateMachineContext context);
}
