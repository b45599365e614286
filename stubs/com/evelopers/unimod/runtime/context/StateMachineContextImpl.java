// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime.context;

import java.util.HashMap;
import java.util.Map;

public class StateMachineContextImpl implements StateMachineContext {

    private final Map<String, Object> parameters;

    public StateMachineContextImpl(Map<String, ?> parameters) {
        this.parameters = new HashMap<>(parameters);
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }
}
