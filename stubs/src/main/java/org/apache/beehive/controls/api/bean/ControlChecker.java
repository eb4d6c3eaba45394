/*
 * Stand-in for the control framework's checker interface, which no registry serves: the one
 * member that its host calls.
 */
package org.apache.beehive.controls.api.bean;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.Declaration;

public interface ControlChecker
{
    void check(Declaration decl, AnnotationProcessorEnvironment env);
}
