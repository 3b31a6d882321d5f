package com.dortaria.diffusion.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a kind of JMX notification that an MBean publishes. Used
 * within {@link Notifications}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Notification {

    /**
     * The class of the notifications published.
     */
    Class<? extends javax.management.Notification> published();

    /**
     * The description of the notifications.
     */
    String description();
}
