// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

import java.util.Objects;

/**
 * Where a state machine runs: the root machine, or a machine nested in a state of its parent.
 * Two paths to the same place are equal.
 */
public class StateMachinePath {

    private final StateMachinePath parent;
    private final String state;
    private final String stateMachine;

    public StateMachinePath(String stateMachine) {
        this(null, null, stateMachine);
    }

    public StateMachinePath(StateMachinePath parent, String state, String stateMachine) {
        this.parent = parent;
        this.state = state;
        this.stateMachine = stateMachine;
    }

    public String getStateMachine() {
        return stateMachine;
    }

    public boolean equals(Object o) {
        if (!(o instanceof StateMachinePath)) {
            return false;
        }
        StateMachinePath p = (StateMachinePath)o;
        return Objects.equals(parent, p.parent) && Objects.equals(state, p.state) && stateMachine.equals(p.stateMachine);
    }

    public int hashCode() {
        return Objects.hash(parent, state, stateMachine);
    }

    public String toString() {
        return (parent == null ? "" : parent + "/" + state + "/") + stateMachine;
    }
}
