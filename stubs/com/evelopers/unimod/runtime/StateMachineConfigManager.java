// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

/**
 * Keeps a state machine's current config between events.
 */
public interface StateMachineConfigManager {

    /**
     * Null where no config is kept for the path.
     */
    StateMachineConfig getConfig(StateMachinePath path);

    void storeConfig(StateMachinePath path, StateMachineConfig config);

    void removeConfig(StateMachinePath path);
}
