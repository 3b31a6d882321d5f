/*
 * Declares the operations for registering and unregistering manageable objects with a management
 * service: as a Manageable, through an annotated interface class, or under an explicit JMX
 * ObjectName. It also covers separate topic registration and a close step.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.api.management.Manageable;

import javax.management.ObjectName;

public interface ManagementServiceSupport {

    public void register(Manageable service);

    public void registerAnnotated(Manageable manageable, Class<?> interfaceClass);

    public void registerAnnotated(Object obj, Class<?> impl, ObjectName objectName);

    public void unregister(Manageable service);

    /**
     * Registers a topic, if topics are to be registered.
     */
    public void registerTopic(Manageable topic);

    public void unRegisterTopic(Manageable topic);

    public void unregister(ObjectName objectName);

    /**
     * close.
     */
    public void close();
}
