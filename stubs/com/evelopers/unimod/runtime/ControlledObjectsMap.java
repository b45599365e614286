// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

public interface ControlledObjectsMap {

    ControlledObject getControlledObject(String coName);
}
