package com.fenvetra.ee.agent.appagent.kernel.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument method that takes the value of a config property: the property is the
 * name given, else derived from the method's name; the value is converted to the argument's type
 * by the converter given, else by the registry's converter for that type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    String name() default "";

    String postfix() default "";

    Class<? extends ValueConverter> converter() default ValueConverter.class;
}
