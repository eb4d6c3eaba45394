package com.bea.tuxedo.control;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The checker's messages, from ValidationResources.properties.
 */
public class ValidationResources
{
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.bea.tuxedo.control.ValidationResources");

    public static String getString(String key)
    {
        return BUNDLE.getString(key);
    }

    /**
     * The message with arg in place of {0}.
     */
    public static String getString(String key, Object arg)
    {
        return MessageFormat.format(BUNDLE.getString(key), arg);
    }
}
