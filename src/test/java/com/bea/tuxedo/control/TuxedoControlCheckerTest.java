package com.bea.tuxedo.control;

import static org.junit.Assert.assertEquals;

import aptstub.ControlProcessor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Compiles control extensions in memory through the stand-in host, as a user's build does, and
 * reads the errors that come back.
 */
public class TuxedoControlCheckerTest
{
    /**
     * javac's errors for the sources; each source is named after its first class or interface.
     */
    static List<String> errors(String... sources)
    {
        List<JavaFileObject> files = new ArrayList<JavaFileObject>();
        for(String source : sources)
        {
            Matcher name = Pattern.compile("(class|interface) (\\w+)").matcher(source);
            name.find();
            files.add(new SimpleJavaFileObject(URI.create("string:///" + name.group(2) + ".java"), JavaFileObject.Kind.SOURCE)
            {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors)
                {
                    return source;
                }
            });
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        JavaCompiler.CompilationTask task = ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostics, List.of("-proc:only"), null, files);
        task.setProcessors(List.of(new ControlProcessor()));
        task.call();
        return diagnostics.getDiagnostics().stream().filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
                          .map(d -> d.getMessage(null)).collect(Collectors.toList());
    }

    /**
     * A control extension C holding the given methods, with the constants of the annotation's
     * enums in scope.
     */
    static String control(String methods)
    {
        return Stream.of("ServiceType", "BufferType", "MappingStrictness", "AccessorName")
                     .map(e -> "import static com.bea.tuxedo.control.TuxedoControl." + e + ".*;\n").collect(Collectors.joining())
               + "public interface C extends com.bea.tuxedo.control.TuxedoControl\n{\n" + methods + "\n}";
    }

    /**
     * The checker's message: the description, with arg in place, and the prescription of key.
     */
    static String message(String key, Object arg)
    {
        return ValidationResources.getString(key + "-description", arg) + " " + ValidationResources.getString(key + "-prescription");
    }

    @Test
    public void checksEachMethodOfAControlExtension()
    {
        assertEquals(List.of(), errors(control("@tuxedo(serviceName = \"ECHO\", bufferType = STRING) String echo(String text);")));
        assertEquals(List.of(message("missing-service-name", null)), errors(control("@tuxedo void a();")));
    }
}
