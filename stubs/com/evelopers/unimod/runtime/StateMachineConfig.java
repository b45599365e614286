// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

public class StateMachineConfig {

    private final String activeState;

    public StateMachineConfig(String activeState) {
        this.activeState = activeState;
    }

    public String getActiveState() {
        return activeState;
    }
}
