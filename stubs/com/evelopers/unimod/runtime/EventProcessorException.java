// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.runtime;

import com.evelopers.common.exception.SystemException;

public class EventProcessorException extends SystemException {

    public EventProcessorException(String message) {
        super(message);
    }
}
