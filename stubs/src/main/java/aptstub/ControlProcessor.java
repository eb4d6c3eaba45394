/*
 * Stand-in for the host of control checkers: apt, which shows the source through the com.sun.mirror
 * interfaces, and the control framework's annotation processor, which runs the checker that a
 * control interface names. Neither is served, so this javac annotation processor does both. It is
 * not registered as a service: name it with -processor.
 */
package aptstub;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.util.SourcePosition;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.MirroredTypeException;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;

import org.apache.beehive.controls.api.bean.ControlChecker;
import org.apache.beehive.controls.api.bean.ControlInterface;

/**
 * Views of javac's model are proxies that answer only the members the project calls.
 */
@SupportedAnnotationTypes("*")
@SupportedSourceVersion(SourceVersion.RELEASE_17)
public class ControlProcessor extends AbstractProcessor
{
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round)
    {
        Object env = view(processingEnv, AnnotationProcessorEnvironment.class);
        for(TypeElement root : ElementFilter.typesIn(round.getRootElements()))
        {
            for(TypeMirror superType : root.getKind() == ElementKind.INTERFACE ? root.getInterfaces() : List.<TypeMirror>of())
            {
                ControlInterface control = ((DeclaredType) superType).asElement().getAnnotation(ControlInterface.class);
                if(control != null)
                {
                    checker(control).check((Declaration) view(root), (AnnotationProcessorEnvironment) env);
                }
            }
        }
        return false;
    }

    /**
     * javac hands the checker class over as a MirroredTypeException.
     */
    private ControlChecker checker(ControlInterface control)
    {
        String name = null;
        try
        {
            control.checker();
        }
        catch(MirroredTypeException e)
        {
            name = processingEnv.getElementUtils().getBinaryName((TypeElement) ((DeclaredType) e.getTypeMirror()).asElement()).toString();
        }
        try
        {
            return (ControlChecker) Class.forName(name, true, getClass().getClassLoader()).getDeclaredConstructor().newInstance();
        }
        catch(ReflectiveOperationException e)
        {
            throw new IllegalStateException("cannot create the checker " + name, e);
        }
    }

    /**
     * The com.sun.mirror view of a javac element or type, or null for null.
     */
    private Object view(Object model)
    {
        Class<?> kind = com.sun.mirror.type.TypeMirror.class;
        if(model instanceof Element)
        {
            ElementKind element = ((Element) model).getKind();
            kind = element.isInterface() ? InterfaceDeclaration.class : element.isClass() ? ClassDeclaration.class
                   : element.isField() ? FieldDeclaration.class : element == ElementKind.METHOD ? MethodDeclaration.class
                   : ParameterDeclaration.class;
        }
        else if(model instanceof DeclaredType)
        {
            kind = ((DeclaredType) model).asElement().getKind().isInterface() ? InterfaceType.class : ClassType.class;
        }
        else if(model instanceof TypeMirror)
        {
            TypeKind type = ((TypeMirror) model).getKind();
            kind = type == TypeKind.VOID ? VoidType.class : type == TypeKind.ARRAY ? com.sun.mirror.type.ArrayType.class
                   : type.isPrimitive() ? com.sun.mirror.type.PrimitiveType.class : kind;
        }
        return model == null ? null : view(model, kind);
    }

    private Object view(Object model, Class<?> kind)
    {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {kind}, new View(model));
    }

    private List<Object> views(Collection<?> models)
    {
        return models.stream().map(this::view).collect(Collectors.toList());
    }

    /**
     * Answers a call on a view from the javac object that it wraps.
     */
    private class View implements InvocationHandler
    {
        private final Object model;

        View(Object model)
        {
            this.model = model;
        }

        public Object invoke(Object proxy, Method method, Object[] args)
        {
            switch(method.getName())
            {
            case "toString": return model.toString();
            case "hashCode": return model.hashCode();
            case "equals":
                return args[0] instanceof Proxy && Proxy.getInvocationHandler(args[0]) instanceof View
                       && model.equals(((View) Proxy.getInvocationHandler(args[0])).model);
            case "getMessager": return view(processingEnv.getMessager(), com.sun.mirror.apt.Messager.class);
            case "getTypeDeclaration": return view(processingEnv.getElementUtils().getTypeElement((String) args[0]));
            // Methods such as line() or file() on this position proxy fall to the default case and
            // throw, unlike apt's SourcePosition, which gives the file and line.
            case "getPosition": return view(model, SourcePosition.class);
            case "getAnnotation": return ((Element) model).getAnnotation((Class) args[0]);
            case "getSimpleName": return ((Element) model).getSimpleName().toString();
            case "getQualifiedName": return ((TypeElement) model).getQualifiedName().toString();
            case "getModifiers":
                Set<com.sun.mirror.declaration.Modifier> modifiers = EnumSet.noneOf(com.sun.mirror.declaration.Modifier.class);
                ((Element) model).getModifiers().forEach(m -> modifiers.add(com.sun.mirror.declaration.Modifier.valueOf(m.name())));
                return modifiers;
            case "getMethods": return views(ElementFilter.methodsIn(((Element) model).getEnclosedElements()));
            case "getFields": return views(ElementFilter.fieldsIn(((Element) model).getEnclosedElements()));
            case "getParameters": return views(((ExecutableElement) model).getParameters());
            case "getReturnType": return view(((ExecutableElement) model).getReturnType());
            case "getType": return view(((Element) model).asType());
            case "getConstantValue": return ((VariableElement) model).getConstantValue();
            case "getComponentType": return view(((ArrayType) model).getComponentType());
            case "getDeclaration": return view(((DeclaredType) model).asElement());
            case "getSuperclass":
                TypeMirror superclass = ((TypeElement) model).getSuperclass();
                return superclass.getKind() == TypeKind.NONE ? null : view(superclass);
            case "getSuperinterfaces": return views(((TypeElement) ((DeclaredType) model).asElement()).getInterfaces());
            // Only the two-argument form reports here; printError(String) falls through to the
            // default case and throws, unlike apt's Messager, which reports the message without a
            // position.
            case "printError":
                if(args.length == 2)
                {
                    Element at = (Element) ((View) Proxy.getInvocationHandler(args[0])).model;
                    processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, (String) args[1], at);
                    return null;
                }
            default: throw new UnsupportedOperationException(method.toString());
            }
        }
    }
}
