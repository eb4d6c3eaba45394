package com.bea.tuxedo.control;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.HashMap;

/**
 * The fields of FML or FML32 field tables: the static final int constants of each table class,
 * named as the buffer's fields, each value a field id with the field's type in its high bits.
 */
public class TuxClassFMLValidate implements ITuxClass
{
    /**
     * Indexed by FML field type: short, long, char, float, double, string, carray.
     */
    private static final String[][] FIELD_SIGNATURES = {{"S"}, {"I", "J"}, {"C"}, {"F"}, {"D"}, {"Ljava/lang/String;"}, {"[B"}};

    private final int typeShift;
    private final HashMap<String, Integer> fieldIds = new HashMap<String, Integer>();

    public TuxClassFMLValidate(boolean isFML32, MethodDeclaration method, AnnotationProcessorEnvironment env)
    {
        typeShift = isFML32 ? 25 : 13;
    }

    public void addTable(TypeDeclaration td)
    {
        for(FieldDeclaration field : td.getFields())
        {
            if(field.getModifiers().contains(Modifier.STATIC) && field.getModifiers().contains(Modifier.FINAL)
               && field.getConstantValue() instanceof Integer)
            {
                fieldIds.put(field.getSimpleName(), (Integer) field.getConstantValue());
            }
        }
    }

    public String[] getSignatures(String name)
    {
        Integer id = fieldIds.get(name);
        if(id == null)
        {
            return null;
        }
        int type = id >>> typeShift;
        return type < FIELD_SIGNATURES.length ? FIELD_SIGNATURES[type] : new String[0];
    }
}
