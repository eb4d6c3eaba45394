package com.bea.tuxedo.control;

/**
 * A field table or view class, as TuxValidateField asks of it.
 */
public interface ITuxClass
{
    /**
     * The JVM signatures that a parameter mapped onto the named field or member may have: null when
     * there is no such field or member, and none when its type is not checked.
     */
    String[] getSignatures(String name);
}
