package com.bea.tuxedo.control;

import com.bea.tuxedo.control.TuxedoControl.AccessorName;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

/**
 * The members of a view class, each found through its getter as the chosen conventions name it.
 */
public class TuxClassViewValidate implements ITuxClass
{
    private final TypeDeclaration viewClass;
    private final AccessorName conventions;

    public TuxClassViewValidate(TypeDeclaration td, AccessorName conventions, AnnotationProcessorEnvironment env)
    {
        this.viewClass = td;
        this.conventions = conventions;
    }

    /**
     * A member's type is its getter's return type.
     */
    public String[] getSignatures(String name)
    {
        String getter = conventions.getterName(name);
        for(MethodDeclaration method : viewClass.getMethods())
        {
            if(method.getSimpleName().equals(getter) && method.getParameters().isEmpty())
            {
                return new String[] {Primitives.typeNameToSignature(method.getReturnType().toString())};
            }
        }
        return null;
    }
}
