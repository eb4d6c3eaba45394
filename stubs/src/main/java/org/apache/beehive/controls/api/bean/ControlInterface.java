/*
 * Stand-in for the control framework's annotation that marks a control's public interface, which
 * no registry serves: only the member that names the checker.
 */
package org.apache.beehive.controls.api.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ControlInterface
{
    Class<? extends ControlChecker> checker();
}
