/*
 * A ControlException that also keeps a method result object, passed in with the message and cause
 * and read back through getMethodResult.
 */
package com.bea.tuxedo.control;

import org.apache.beehive.controls.api.ControlException;

public final class TuxedoControlException extends ControlException {

    public TuxedoControlException(String message, Object result, Throwable t) {
        super(message,t);
        _result = result;
    }

    public Object getMethodResult() {
        return _result;
    }

    private Object _result = null;
}
