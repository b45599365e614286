// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

import com.evelopers.common.exception.CommonException;

/**
 * Hands events to engine.getEventManager() from init until dispose.
 */
public interface EventProvider {

    void init(ModelEngine engine) throws CommonException;

    void dispose();
}
