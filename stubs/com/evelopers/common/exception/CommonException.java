// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.common.exception;

public class CommonException extends Exception {

    public CommonException(String message) {
        super(message);
    }

    public CommonException(Throwable cause) {
        super(cause);
    }
}
