// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

/**
 * An object whose input and output actions the state machines call.
 */
public interface ControlledObject {
}
