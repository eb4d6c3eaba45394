package com.bea.tuxedo.control;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.beehive.controls.api.bean.ControlInterface;

/**
 * The control's public interface. A control extension extends it and describes each service call
 * with the tuxedo annotation, which TuxedoControlChecker checks at compile time.
 */
@ControlInterface(checker = TuxedoControlChecker.class)
public interface TuxedoControl
{
    public enum ServiceType { SERVICE, ONEWAY, QUEUE }

    /**
     * The string form of each buffer type is its name, which the checker uses to build class names.
     */
    public enum BufferType { NONE, CARRAY, STRING, XOCTET, FML, FML32, XML, VIEW, VIEW32, XCOMMON, XCTYPE }

    public enum MappingStrictness { STRICT, LOOSE }

    /**
     * How a view class names the getter of a member: PLAIN puts "get" before the member name as it
     * is (acct_id gives getacct_id), JAVABEANS also upper-cases its first letter (getAcct_id).
     */
    public enum AccessorName
    {
        PLAIN, JAVABEANS;

        /**
         * The getter name of a view member under this convention.
         */
        public String getterName(String member)
        {
            return "get" + (this == PLAIN ? member : Character.toUpperCase(member.charAt(0)) + member.substring(1));
        }
    }

    /**
     * Describes the service call that a method of a control extension makes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface tuxedo
    {
        ServiceType serviceType() default ServiceType.SERVICE;
        BufferType bufferType() default BufferType.NONE;
        String serviceName() default "";
        String fieldTables() default "";
        String sendViewClass() default "";
        String sendQueueSpace() default "";
        String sendQueueName() default "";
        String receiveQueueSpace() default "";
        String receiveQueueName() default "";
        String replyQueueName() default "";
        MappingStrictness mappingStrictness() default MappingStrictness.STRICT;
        AccessorName accessorNameConventions() default AccessorName.JAVABEANS;
    }
}
