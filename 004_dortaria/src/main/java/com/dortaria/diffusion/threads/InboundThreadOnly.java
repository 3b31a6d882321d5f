package com.dortaria.diffusion.threads;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Documents that a type, field, method or constructor is only intended to be
 * used from an inbound thread.
 * <p>
 * This documents threading rules for fields and methods which are not
 * enforced by the compiler.
 */
@Documented
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
public @interface InboundThreadOnly {
}
