// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.common.exception;

public class SystemException extends CommonException {

    public SystemException(String message) {
        super(message);
    }

    public SystemException(Throwable cause) {
        super(cause);
    }

    /**
     * This exception's message, then that of each cause in turn.
     */
    public String getChainedMessage() {
        StringBuilder message = new StringBuilder(String.valueOf(getMessage()));
        for (Throwable t = getCause(); t != null; t = t.getCause()) {
            message.append("; caused by ").append(t);
        }
        return message.toString();
    }

    /**
     * The innermost cause, or this exception where it has none.
     */
    public Throwable getRootException() {
        Throwable t = this;
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
