/*
 * Stand-in for the control framework's base exception, which no registry serves.
 */
package org.apache.beehive.controls.api;

public class ControlException extends RuntimeException
{
    public ControlException(String message, Throwable t)
    {
        super(message, t);
    }
}
