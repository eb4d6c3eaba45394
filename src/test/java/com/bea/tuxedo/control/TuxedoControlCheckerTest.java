/*
 * Drives the checker from end to end. errors compiles the given sources with annotation processing
 * only, through ControlProcessor, and keeps just the error messages. control wraps method
 * declarations in a control extension C, and message builds the expected text from
 * ValidationResources. Each test lists its expected errors in the order its methods report them,
 * so an extra, missing or reordered error fails the assertion, and a method that should pass adds
 * nothing to the list.
 */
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
            // The first class or interface name becomes the file name, so the control source is
            // C.java, as its public interface C needs; the static imports ahead of it hold neither
            // word followed by a space.
            Matcher name = Pattern.compile("(class|interface) (\\w+)").matcher(source);
            name.find();
            files.add(new SimpleJavaFileObject(URI.create("string:///" + name.group(2) + ".java"), JavaFileObject.Kind.SOURCE)
            {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors)
                {
                    // The text is handed back whatever ignoreEncodingErrors says, since it is
                    // already a Java string.
                    return source;
                }
            });
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        // -proc:only runs the processors without generating class files, and setting the processor
        // on the task means it needs no service registration.
        JavaCompiler.CompilationTask task = ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostics, List.of("-proc:only"), null, files);
        task.setProcessors(List.of(new ControlProcessor()));
        task.call();
        // Warnings and notes are dropped; getMessage(null) gives the default locale's text, the
        // same locale that the bundle lookups in message use.
        return diagnostics.getDiagnostics().stream().filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
                          .map(d -> d.getMessage(null)).collect(Collectors.toList());
    }

    /**
     * A control extension C holding the given methods, with the constants of the annotation's
     * enums in scope.
     */
    static String control(String methods)
    {
        // The static imports let test annotations write STRING, QUEUE, LOOSE or PLAIN without the
        // TuxedoControl prefix.
        return Stream.of("ServiceType", "BufferType", "MappingStrictness", "AccessorName")
                     .map(e -> "import static com.bea.tuxedo.control.TuxedoControl." + e + ".*;\n").collect(Collectors.joining())
               + "public interface C extends com.bea.tuxedo.control.TuxedoControl\n{\n" + methods + "\n}";
    }

    /**
     * The checker's message: the description, with arg in place, and the prescription of key.
     */
    static String message(String key, Object arg)
    {
        // Joins description and prescription with one space, the format TuxValidateField uses; a
        // null arg prints as null only where the text holds {0}.
        return ValidationResources.getString(key + "-description", arg) + " " + ValidationResources.getString(key + "-prescription");
    }

    @Test
    public void checksEachMethodOfAControlExtension()
    {
        assertEquals(List.of(), errors(control("@tuxedo(serviceName = \"ECHO\", bufferType = STRING) String echo(String text);")));
        // A bare @tuxedo leaves serviceName at its default, so this SERVICE call is expected to
        // report missing-service-name.
        assertEquals(List.of(message("missing-service-name", null)), errors(control("@tuxedo void a();")));
    }

    @Test
    public void serviceTypeAndName()
    {
        // a's int return on a ONEWAY call gives oneway-return, and b lacks a name; c, a QUEUE call
        // with no serviceName, is expected to pass.
        assertEquals(List.of(message("oneway-return", null), message("missing-service-name", null)),
                     errors(control("@tuxedo(serviceType = ONEWAY, serviceName = \"S\") int a();\n"
                                    + "@tuxedo(serviceType = ONEWAY) void b();\n@tuxedo(serviceType = QUEUE) void c();")));
    }

    @Test
    public void queues()
    {
        // f, with both a receive queue space and a name, is expected to pass; a sets a send space
        // but no send name, b sets no space, c lacks a receive name, d lacks a receive space, and
        // e lacks a receive name while having a space. Each of these gives one error, in method
        // order.
        assertEquals(List.of(message("enqueue", null), message("dequeue-qspace", null), message("dequeue-norecvname", null),
                             message("dequeue-norecvspace", null), message("dequeue-recvspace", null)),
                     errors(control("@tuxedo(serviceType = QUEUE, bufferType = STRING, sendQueueSpace = \"Q\") void a(String s);\n"
                                    + "@tuxedo(serviceType = QUEUE) int b();\n"
                                    + "@tuxedo(serviceType = QUEUE, sendQueueSpace = \"Q\") int c();\n"
                                    + "@tuxedo(serviceType = QUEUE, sendQueueSpace = \"Q\", receiveQueueName = \"R\") int d();\n"
                                    + "@tuxedo(serviceType = QUEUE, receiveQueueSpace = \"Q\") int e();\n"
                                    + "@tuxedo(serviceType = QUEUE, receiveQueueSpace = \"Q\", receiveQueueName = \"R\") int f();")));
    }

    @Test
    public void argumentCounts()
    {
        // The argument of noargs and multiargs is the buffer type's name: a keeps the default NONE
        // yet takes one parameter, and b's STRING takes two.
        assertEquals(List.of(message("noargs", "NONE"), message("multiargs", "STRING")),
                     errors(control("@tuxedo(serviceName = \"S\") void a(int x);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = STRING) void b(String x, String y);")));
    }

    /**
     * Field L is a long in an FML id and S a string in an FML32 id; each read with the other's
     * shift would pass the parameter that the test gives it.
     */
    @Test
    public void fieldTables()
    {
        // Tracing d under LOOSE: x has no field, so no error; Integer L has code 4, like L's I, so
        // it fits; C is 6<<13|3, and shifting by 13 gives type 6, carray, which byte[] ([B) fits.
        // g expects no error for a TypedFML32 parameter even without fieldTables.
        assertEquals(List.of(message("missing-field-table", null), message("field-table-class", "Nope"), message("unknown-field", "x"),
                             message("field-type", "L"), message("field-type", "S")),
                     errors(control("@tuxedo(serviceName = \"S\", bufferType = FML) void a(int L);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = FML, fieldTables = \"T Nope\") void b(int L);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = FML, fieldTables = \"T\") void c(int x);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = FML, fieldTables = \"T\", mappingStrictness = LOOSE) void d(int x, Integer L, byte[] C);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = FML, fieldTables = \"T\") void e(short L);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = FML32, fieldTables = \"T\") void f(int S);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = FML32) void g(weblogic.wtc.jatmi.TypedFML32 b);"),
                            "class T { static final int L = 1 << 13 | 1, S = 5 << 25 | 2, C = 6 << 13 | 3; }",
                            "package weblogic.wtc.jatmi; public class TypedFML32 {}"));
    }

    @Test
    public void xmlParameter()
    {
        // a has no parameter; a String in b and an XmlObject subtype in c are expected to pass;
        // the xml message names the rejected parameter, y for Integer and z for byte[].
        assertEquals(List.of(message("onearg", "XML"), message("xml", "y"), message("xml", "z")),
                     errors(control("@tuxedo(serviceName = \"S\", bufferType = XML) void a();\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = XML) void b(String x);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = XML) void c(X x);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = XML) void d(Integer y);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = XML) void e(byte[] z);"),
                            "interface X extends org.apache.xmlbeans.XmlObject {}", "package org.apache.xmlbeans; public interface XmlObject {}"));
    }

    @Test
    public void viewClasses()
    {
        // Tracing c under JAVABEANS: id maps to getId, which returns int, so String id fails; no
        // maps to getNo, which V lacks (it has getno). Under PLAIN in d, id maps to getid, which
        // is missing, while no maps to getno, whose Integer shares code 4 with int and so fits.
        assertEquals(List.of(message("send-view-class", null),
                             ValidationResources.getString("view-class-description", "Nope") + " " + ValidationResources.getString("field-table-class-prescription"),
                             message("field-type", "id"), message("unknown-member", "getNo"), message("unknown-member", "getid")),
                     errors(control("@tuxedo(serviceName = \"S\", bufferType = VIEW) void a(int id);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = VIEW, sendViewClass = \"Nope\") void b(int id);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = VIEW32, sendViewClass = \"V\") void c(String id, int no);\n"
                                    + "@tuxedo(serviceName = \"S\", bufferType = VIEW32, sendViewClass = \"V\", accessorNameConventions = PLAIN) void d(int id, int no);"),
                            "abstract class V { abstract int getId(); abstract Integer getno(); }"));
    }

    @Test
    public void returnTypes()
    {
        // A single circular-class error is expected across c, d and e, although both R and N hold
        // a field of their own type; of the two, only R implements TypedBuffer.
        assertEquals(List.of(message("circular-class", null)),
                     errors(control("@tuxedo(serviceName = \"S\") Integer a();\n@tuxedo(serviceName = \"S\") String b();\n"
                                    + "@tuxedo(serviceName = \"S\") R c();\n@tuxedo(serviceName = \"S\") N[][] d();\n@tuxedo(serviceName = \"S\") P e();"),
                            "class R implements weblogic.wtc.jatmi.TypedBuffer { R r; }", "package weblogic.wtc.jatmi; public interface TypedBuffer {}",
                            "class N { int i; N next; }", "class P { Q a, b; } class Q {}"));
    }
}
