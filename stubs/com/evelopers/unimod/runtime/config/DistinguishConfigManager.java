// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime.config;

import com.evelopers.unimod.runtime.StateMachineConfig;
import com.evelopers.unimod.runtime.StateMachineConfigManager;
import com.evelopers.unimod.runtime.StateMachinePath;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one config for each path the machine runs at.
 */
public class DistinguishConfigManager implements StateMachineConfigManager {

    private final Map<StateMachinePath, StateMachineConfig> configs = new HashMap<>();

    public StateMachineConfig getConfig(StateMachinePath path) {
        return configs.get(path);
    }

    public void storeConfig(StateMachinePath path, StateMachineConfig config) {
        configs.put(path, config);
    }

    public void removeConfig(StateMachinePath path) {
        configs.remove(path);
    }
}
