package com.dortaria.diffusion.management;

import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;

/**
 * The support behind the static methods of {@link ManagementService}.
 *
 * Registers the classic components as MBeans with the platform MBean server,
 * named {@code <prefix>,type=<management type>,name="<management name>"}.
 */
public final class ManagementServiceSupportImpl implements ManagementServiceSupport {

    private static final Logger LOG = I18nLogger.getLogger(ManagementServiceSupportImpl.class);

    private final String thePrefix;
    private final boolean thisRegistersTopics;
    private final Set<ObjectName> theRegistered = ConcurrentHashMap.newKeySet();

    /**
     * Constructor.
     *
     * @param prefix the domain and server key of every object name, for example
     * {@code com.dortaria.diffusion:server="Server1"}
     * @param registerTopics whether topics are registered
     */
    public ManagementServiceSupportImpl(String prefix, boolean registerTopics) {
        thePrefix = prefix;
        thisRegistersTopics = registerTopics;
    }

    @Override
    public void register(Manageable service) {
        // The object itself must be a compliant MBean, such as TopicImpl with TopicImplMBean.
        register(service, objectName(service));
    }

    @Override
    public void registerAnnotated(Manageable manageable, Class<?> interfaceClass) {
        registerAnnotated(manageable, interfaceClass, objectName(manageable));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerAnnotated(Object obj, Class<?> impl, ObjectName objectName) {
        register(new AnnotatedStandardMBean(obj, (Class<Object>) impl), objectName);
    }

    @Override
    public void registerTopic(Manageable topic) {
        if (thisRegistersTopics) {
            register(topic);
        }
    }

    @Override
    public void unRegisterTopic(Manageable topic) {
        if (thisRegistersTopics) {
            unregister(topic);
        }
    }

    @Override
    public void unregister(Manageable service) {
        unregister(objectName(service));
    }

    @Override
    public void unregister(ObjectName objectName) {
        LOG.debug("Unregistering {}", objectName);
        theRegistered.remove(objectName);
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        }
        catch (MBeanRegistrationException | InstanceNotFoundException e) {
            LOG.debug("Unable to unregister MBean {}", objectName, e);
        }
    }

    /**
     * Unregisters every MBean this support registered.
     */
    @Override
    public void close() {
        for (ObjectName objectName : theRegistered) {
            unregister(objectName);
        }
    }

    private void register(Object mBean, ObjectName objectName) {
        LOG.debug("Registering {}", objectName);
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(mBean, objectName);
            theRegistered.add(objectName);
        }
        catch (JMException e) {
            // As ManagementServiceImpl: a failure such as a duplicate name is only logged.
            LOG.warn("JMX_REGISTRATION_FAILURE", mBean, objectName, e);
        }
    }

    private ObjectName objectName(Manageable manageable) {
        final String type = manageable.getManagementType();
        final String name = manageable.getManagementName();
        final StringBuilder sb = new StringBuilder(thePrefix);
        if (type != null) {
            sb.append(",type=").append(type);
        }
        if (name != null) {
            sb.append(",name=").append(ObjectName.quote(name));
        }
        try {
            return new ObjectName(sb.toString());
        }
        catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException("Illegal management type " + type, e);
        }
    }
}
