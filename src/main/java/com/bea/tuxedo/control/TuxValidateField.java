package com.bea.tuxedo.control;

import com.bea.tuxedo.control.TuxedoControl.AccessorName;
import com.bea.tuxedo.control.TuxedoControl.MappingStrictness;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.type.TypeMirror;

/**
 * Maps a method's parameters by name and type onto the fields of a field table or the members of
 * a view class, reporting each that does not map at the method.
 */
public class TuxValidateField
{
    private final MethodDeclaration method;
    private final AnnotationProcessorEnvironment env;
    private final ITuxClass tuxClass;
    private final MappingStrictness strictness;
    private final boolean isFML;
    private final AccessorName conventions;

    public TuxValidateField(MethodDeclaration method, AnnotationProcessorEnvironment env, ITuxClass tuxClass,
                            MappingStrictness strictness, boolean isFML, AccessorName conventions)
    {
        this.method = method;
        this.env = env;
        this.tuxClass = tuxClass;
        this.strictness = strictness;
        this.isFML = isFML;
        this.conventions = conventions;
    }

    /**
     * A name with no field or member is an error only under STRICT; a type that does not fit is
     * always one. A wrapper fits where its primitive does.
     */
    public void validate(String name, TypeMirror type)
    {
        String[] signatures = tuxClass.getSignatures(name);
        if(signatures == null)
        {
            if(strictness == MappingStrictness.STRICT)
            {
                String key = isFML ? "unknown-field" : "unknown-member";
                env.getMessager().printError(method.getPosition(), ValidationResources.getString(key + "-description", isFML ? name : conventions.getterName(name)) +
                                             " " + ValidationResources.getString(key + "-prescription"));
            }
            return;
        }

        String signature = Primitives.typeNameToSignature(type.toString());
        int typeCode = Primitives.getPrimitiveTypeCode(signature);
        for(String fit : signatures)
        {
            if(fit.equals(signature) || (typeCode < 10 && typeCode == Primitives.getPrimitiveTypeCode(fit)))
            {
                return;
            }
        }
        if(signatures.length > 0)
        {
            env.getMessager().printError(method.getPosition(), ValidationResources.getString("field-type-description", name) +
                                         " " + ValidationResources.getString("field-type-prescription"));
        }
    }
}
