package com.bea.tuxedo.control;

import java.util.Arrays;
import java.util.List;

/**
 * JVM signatures of Java type names, and a type code that a primitive shares with its wrapper.
 */
public class Primitives
{
    private static final List<String> NAMES = Arrays.asList("boolean", "byte", "char", "short", "int", "long", "float", "double");
    private static final List<String> SIGNATURES = Arrays.asList("Z", "B", "C", "S", "I", "J", "F", "D", "Ljava/lang/String;");
    private static final List<String> WRAPPERS = Arrays.asList("Ljava/lang/Boolean;", "Ljava/lang/Byte;", "Ljava/lang/Character;",
            "Ljava/lang/Short;", "Ljava/lang/Integer;", "Ljava/lang/Long;", "Ljava/lang/Float;", "Ljava/lang/Double;");

    /**
     * int gives I, java.lang.String gives Ljava/lang/String; and byte[] gives [B.
     */
    public static String typeNameToSignature(String typeName)
    {
        if(typeName.endsWith("[]"))
        {
            return "[" + typeNameToSignature(typeName.substring(0, typeName.length() - 2));
        }
        int index = NAMES.indexOf(typeName);
        return index >= 0 ? SIGNATURES.get(index) : "L" + typeName.replace('.', '/') + ";";
    }

    /**
     * Below 10 for a primitive, its wrapper or String; 10 for any other signature.
     */
    public static int getPrimitiveTypeCode(String signature)
    {
        int index = SIGNATURES.indexOf(signature);
        if(index < 0)
        {
            index = WRAPPERS.indexOf(signature);
        }
        return index >= 0 ? index : 10;
    }
}
