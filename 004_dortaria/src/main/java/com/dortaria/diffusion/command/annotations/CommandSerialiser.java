package com.dortaria.diffusion.command.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a serialiser of a command value, naming the specification it
 * implements and the type of value it reads and writes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandSerialiser {

    /**
     * @return the name of the specification the serialiser implements
     */
    String spec();

    /**
     * @return the type of value the serialiser handles
     */
    Class<?> valueType();
}
