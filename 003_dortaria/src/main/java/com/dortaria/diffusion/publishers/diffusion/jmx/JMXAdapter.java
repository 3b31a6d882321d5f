/*
 * Mirrors the platform MBean server into a topic tree under an "MBeans" topic: each MBean becomes
 * a topic whose path comes from its ObjectName, with "Notifications" and "Attributes" child
 * topics. The constructor reads the enable flag and poll period from publisher properties, walks
 * every registered MBean, schedules a polling task, and listens on the server delegate so later
 * registrations add topics and unregistrations prune them. Subscription callbacks drive the live
 * data. The first subscriber to a notification topic attaches a JMX listener that republishes each
 * notification, and the last to leave detaches it. Attribute topics send the current value on
 * subscribe and join the shared subscribedTopics set that the polling task refreshes. MBeans in
 * the com.dortaria.diffusion.metrics domain are skipped when walking and when handling
 * registration events.
 */
package com.dortaria.diffusion.publishers.diffusion.jmx;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.TopicDataFactory;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.single.SingleValueTopicData;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.publishers.diffusion.DiffusionPubCommon;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves three roles at once: management bean, topic handler for the publisher, and listener for
 * MBean registration events from the server delegate.
 */
public final class JMXAdapter
    implements JMXAdapterMXBean, Manageable, NotificationListener
{
    /**
     * Passed with each key property to DiffusionPubCommon.urlEncode in mapMBeanName, so these
     * characters are encoded rather than left in topic names.
     */
    public static final String RESERVED_CHARS = "[\\^$.|?*+(){},!'/";

    private final MBeanServer mbs;

    /**
     * Added as a child of the constructor's parentTopic; every MBean topic is created beneath it.
     */
    public static final String ROOT_TOPIC_NAME = "MBeans";

    /**
     * Publisher property holding the poll period, parsed by Utils.millisNumberConverter.
     */
    public static final String REFRESH_FREQ = "JMXAdapter.refreshFrequency";

    /**
     * Publisher property; when it is absent the adapter stays disabled, because isEnabled starts
     * false.
     */
    public static final String ENABLED = "JMXAdapter.enabled";

    /**
     * Notification type the MBean server delegate emits when an MBean is registered; it is enabled
     * in the constructor's filter.
     */
    public static final String MBEAN_ADDED = "JMX.mbean.registered";

    /**
     * Notification type the delegate emits when an MBean is unregistered; it leads to
     * removeMbeanTopic.
     */
    public static final String MBEAN_REMOVED = "JMX.mbean.unregistered";

    /**
     * Null when the adapter was built disabled; every method that reads it relies on the adapter
     * being enabled.
     */
    private final Topic rootTopic;

    private final Publisher parentPublisher;

    private boolean isEnabled = false;

    private static final Logger LOG = LoggerFactory
        .getLogger(JMXAdapter.class);

    /**
     * Attribute topics that currently have subscribers, written by subscription callbacks and read
     * by the poll task on another thread; the copy-on-write set lets both sides share it without
     * locking and ignores duplicate adds.
     */
    private Set<Topic> subscribedTopics = new CopyOnWriteArraySet<Topic>();

    /**
     * Poll period in milliseconds, 5000 unless the property overrides it; zero or a negative value
     * turns polling off.
     */
    private long updateFrequency = 5000;

    /**
     * Periodic job that pushes fresh attribute values to subscribers of every topic in
     * subscribedTopics.
     */
    private RunnableTask subscriptionServer =
        new RunnableTask()
        {
            public void run()
            {
                // Snapshot the set so the loop never iterates the live set while subscription
                // callbacks add or remove topics.
                final List<Topic> topics =
                    new Vector<Topic>(subscribedTopics);
                for (Topic topic : topics)
                {
                    final Object attachment = topic.attachment();
                    // Only SimpleJMXAttributeAdapter attachments are polled; any other topic in
                    // the snapshot is passed over.
                    if (null != attachment &&
                        attachment instanceof SimpleJMXAttributeAdapter)
                    {
                        // Errors are caught per topic, so one failing attribute read does not stop
                        // the rest of the topics in this run.
                        try
                        {
                            final SimpleJMXAttributeAdapter attrDetails =
                                (SimpleJMXAttributeAdapter)topic.attachment();
                            attrDetails.updateSubscribers(mbs);
                        }
                        catch (Exception ex)
                        {
                            if (LOG.isErrorEnabled())
                            {
                                LOG.error(
                                    I18nUtils.getText(
                                        "PUBLISHERS_JMX_ERROR_UPDATING_TOPIC"),
                                    topic, ex.getMessage());
                                if (LOG.isDebugEnabled())
                                {
                                    LOG.debug(
                                        "Exception stacktrace follows ..", ex);
                                }
                            }
                        }
                    }
                }
            }
        };

    /**
     * Order matters: configuration must be parsed before the enabled test, the root topic must
     * exist before walkMBeans builds paths from its name, and topics for existing MBeans are
     * created before the delegate listener is added.
     */
    public JMXAdapter(Topic parentTopic,
                      Publisher parentPublisher)
        throws TopicInvalidException, APIException
    {
        this.parentPublisher = parentPublisher;
        // All attribute reads, notification listeners and the MBean walk go through this one
        // platform server.
        mbs = ManagementFactory.getPlatformMBeanServer();
        // Sets isEnabled and updateFrequency, so it has to run before either is read below.
        parseConfiguration();
        if (!isEnabled())
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info(I18nUtils
                         .getText("PUBLISHER_JMX_ADPTER_NOT_STARTING"));
            }
            // The field is final, so it is assigned null here; the return then skips topic
            // creation, polling and listener registration entirely.
            rootTopic = null;
            return;
        }
        else
        {
            // Created as a child-list topic; each MBean topic is later built under its name by
            // createChildTopic.
            rootTopic =
                parentTopic.addTopic(ROOT_TOPIC_NAME,
                                     TopicDataFactory.newChildListData());
            if (LOG.isInfoEnabled())
            {
                LOG.info(I18nUtils
                        .getText("PUBLISHER_JMX_ADPTER_STARTING"));
            }
        }

        rootTopic.setReference("Introspect JMX Mbeans as Diffusion topics");
        // Exposes this object through the JMXAdapterMXBean interface, so getUpdateFrequency
        // becomes a management attribute.
        ManagementService.registerAnnotated(this, JMXAdapterMXBean.class);
        walkMBeans();

        //Hook up the updater
        if (updateFrequency > 0)
        {
            // updateFrequency is passed as both the delay and the period, so with the default the
            // task runs every 5000 ms.
            ThreadService.schedule(
                subscriptionServer, updateFrequency, updateFrequency,
                TimeUnit.MILLISECONDS, true);
            if (LOG.isInfoEnabled())
            {
                LOG.info(I18nUtils.getText(
                    "PUBLISHER_JMX_ADPTER_POLL_FREQUENCY"),
                    updateFrequency);
            }
        }
        else
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info(I18nUtils.getText(
                    "PUBLISHER_JMX_ADPTER_NOT_POLLING"));
            }
        }

        try
        {
            // Standard name of the MBean server delegate, which emits registration and
            // unregistration notifications for all MBeans.
            ObjectName delegateName = new ObjectName(
                "JMImplementation:type=MBeanServerDelegate");
            NotificationFilterSupport filter =
                new NotificationFilterSupport();
            filter.enableType(MBEAN_ADDED);
            filter.enableType(MBEAN_REMOVED);
            // The filter lets only the two registration types reach handleNotification; the
            // handback is null, since that method does not use it.
            mbs.addNotificationListener(delegateName, this, filter, null);
        }
        catch (Exception ex)
        {
            // Any failure here surfaces as an APIException from the constructor.
            throw new APIException("Cannot register with MBeanServer for events",
                                   ex);
        }
    }

    public long getUpdateFrequency()
    {
        return updateFrequency;
    }

    /**
     * Reads the two publisher properties; a missing property leaves its field at its default
     * value.
     */
    private void parseConfiguration()
    {
        String propStr = parentPublisher.getProperty(ENABLED);
        if (propStr != null)
        {
            // Boolean.parseBoolean yields true only for "true" in any case, so any other text
            // disables the adapter.
            setEnabled(Boolean.parseBoolean(propStr));
            if (LOG.isInfoEnabled())
            {
                LOG.info(I18nUtils
                        .getText("PUBLISHERS_JMX_CONFIGURATION"),
                         ENABLED, Boolean.toString(isEnabled));
            }
        }

        propStr = parentPublisher.getProperty(REFRESH_FREQ);
        try
        {
            if (propStr != null)
            {
                // If the conversion throws, the assignment does not happen, so updateFrequency
                // keeps its previous value and the error is logged below.
                updateFrequency = Utils.millisNumberConverter(propStr);
                if (LOG.isInfoEnabled())
                {
                    LOG.info(I18nUtils
                            .getText("PUBLISHERS_JMX_CONFIGURATION"),
                            REFRESH_FREQ, updateFrequency + "ms");
                }
            }
        }
        catch (Exception ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils
                        .getText("PUBLISHERS_JMX_CONFIGURATION_ERROR"),
                        REFRESH_FREQ, ex.getMessage());
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
        }
    }

    private void walkMBeans()
    {
        // Passing null for both name pattern and query returns every registered MBean.
        final Set<ObjectName> names = mbs.queryNames(null, null);
        for (ObjectName name : names)
        {
            if (name.getDomain().equals(
                "com.dortaria.diffusion.metrics"))
            {
                continue;
            }

            // Caught per MBean, so one MBean whose info cannot be read does not stop topic
            // creation for the others.
            try
            {
                createMbeanTopic(name);
            }
            catch (Exception ex)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error(
                        I18nUtils.getText(
                            "PUBLISHERS_JMX_ERROR_CREATING_MBEAN_TOPICS"),
                        name, ex.getMessage());
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("Exception stacktrace follows ..", ex);
                    }
                }
            }
        }
    }

    /**
     * Builds the MBean topic path from the root name plus mapMBeanName. For example,
     * java.lang:type=Memory becomes rootTopic.getName() + "/java/lang/type=Memory", with any
     * missing levels created along the way.
     */
    private void createMbeanTopic(ObjectName name)
        throws IntrospectionException, InstanceNotFoundException,
        ReflectionException, APIException
    {
        final MBeanInfo beanInfo = mbs.getMBeanInfo(name);
        final SingleValueTopicData topicData = TopicDataFactory
            .newSingleValueData(MDataType.STRING);
        // The topic's value is the full ObjectName text, and the ObjectName object itself is
        // attached below.
        topicData.initialise(name.toString());
        Topic beanTopic = createChildTopic(String.format("%s/%s",
                                                         rootTopic.getName(),
                                                         mapMBeanName(name)),
                                           topicData);
        beanTopic.attach(name);
        beanTopic.setReference(beanInfo.getDescription());
        walkMBean(name, beanTopic);
    }

    /**
     * Recomputes the same path createMbeanTopic used, so both methods must keep building names the
     * same way.
     */
    private void removeMbeanTopic(ObjectName name)
        throws IntrospectionException, InstanceNotFoundException,
        ReflectionException, APIException
    {
        final String topicName = String.format("%s/%s",
                                               rootTopic.getName(),
                                               mapMBeanName(name));
        // Looked up through the global topic tree; a missing topic is only logged at debug level,
        // because the MBean may never have been mapped.
        Topic beanTopic = Publishers.getTopicTree().getTopic(topicName);

        if (beanTopic == null)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("No topic '{}' to remove for MBean '{}'",
                          topicName, name);
            }
            return;
        }

        beanTopic.remove();

        // remove any parent topics left empty
        TopicTreeNode topicWalker = beanTopic.getParent();
        while (topicWalker != null
               && topicWalker != rootTopic
               && !topicWalker.hasTopics())
        {
            topicWalker.remove();
            topicWalker = topicWalker.getParent();
        }
    }

    /**
     * Returns the existing topic when one is found; otherwise it recursively creates each missing
     * ancestor as a child-list topic. Only the leaf receives topicData. For example, x/y/z with
     * only x existing creates y and then z.
     */
    private Topic createChildTopic(String topicName, TopicData topicData)
        throws TopicInvalidException, APIException
    {
        Topic result = parentPublisher.getTopic(topicName);
        if (result != null)
        {
            return result;
        }

        final String parentTopicName =
            DiffusionPubCommon.topicParentName(topicName);
        // A name that is its own parent has no level to strip, so the recursion would never end;
        // this throws instead.
        if (parentTopicName.equals(topicName))
        {
            throw new APIException(
                String.format(
                    "Topic '%s' should not have parent topic '%s'?",
                    topicName, parentTopicName));
        }

        final String baseTopicName =
            DiffusionPubCommon.topicBaseName(topicName);
        final Topic parentTopic =
            createChildTopic(parentTopicName,
                             TopicDataFactory.newChildListData());
        return parentTopic.addTopic(baseTopicName, topicData);
    }

    /**
     * Repeats the metrics-domain test, so callers other than walkMBeans are also covered.
     */
    private void walkMBean(final ObjectName name, final Topic beanTopic)
        throws APIException, IntrospectionException,
        InstanceNotFoundException, ReflectionException
    {
        if (name.getDomain().equals(
            "com.dortaria.diffusion.metrics"))
        {
            return;
        }

        final MBeanInfo beanInfo = mbs.getMBeanInfo(name);
        final MBeanNotificationInfo[] notifInfo = beanInfo.getNotifications();
        // The "Notifications" topic is created only when the MBean declares at least one
        // notification type.
        if (notifInfo.length > 0)
        {
            final Topic notifTopic =
                beanTopic.addTopic("Notifications",
                                   TopicDataFactory.newChildListData());
            for (MBeanNotificationInfo info : notifInfo)
            {
                for (String typeName : info.getNotifTypes())
                {
                    // Dots in the type become path separators, so jmx.attribute.change is added as
                    // jmx/attribute/change.
                    String topicName = typeName.replace(".", "/");
                    Topic topic = notifTopic.addTopic(topicName);
                    topic.setReference(info.getName());
                    // No JMX listener is registered yet; the relation's addListener runs only when
                    // the topic gets its first subscriber.
                    topic.attach(new MBeanNotification2TopicRelation(name,
                                                                     typeName,
                                                                     topic));
                }
            }
        }
        // Created for every MBean, even one with no readable attributes.
        final Topic attrTopic =
            beanTopic.addTopic("Attributes",
                               TopicDataFactory.newChildListData());
        MBeanAttributeInfo[] attrs = beanInfo.getAttributes();
        for (MBeanAttributeInfo attr : attrs)
        {
            // Unreadable attributes are skipped, because they have no value to publish.
            if (attr.isReadable())
            {
                SimpleAttributePath propPath =
                    new SimpleAttributePath(name, attr);
                try
                {
                    // Any failure is caught per attribute below, so one bad attribute does not
                    // stop the others from being mapped.
                    JMXAttributeAdapter.createAttributeAdapter(propPath,
                                                               attrTopic);
                }
                catch (RuntimeMBeanException ex)
                {
                    // A RuntimeMBeanException that wraps UnsupportedOperationException gets its
                    // own warning text; any other cause gets the generic one.
                    Throwable cause = ex.getCause();
                    if (cause instanceof UnsupportedOperationException)
                    {
                        if (LOG.isWarnEnabled())
                        {
                            LOG.warn(I18nUtils
                                    .getText("PUBLISHERS_JMX_ATTRIBUTE_UNSUPPORTED"),
                                     attr, name, ex.getMessage());
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug("Exception stacktrace follows ..", ex);
                            }
                        }
                    }
                    else
                    {
                        if (LOG.isWarnEnabled())
                        {
                            LOG.warn(I18nUtils
                                    .getText("PUBLISHERS_JMX_ATTRIBUTE_CANNOT_ESTABLISH"),
                                     attr, name, ex.getMessage());
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug("Exception stacktrace follows ..", ex);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    if (LOG.isWarnEnabled())
                    {
                        LOG.warn(I18nUtils
                                .getText("PUBLISHERS_JMX_ATTRIBUTE_CANNOT_ESTABLISH"),
                                 attr, name, ex.getMessage());
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug("Exception stacktrace follows ..", ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns an ObjectName into a relative topic path. Dots in the domain become levels, and each
     * key property becomes one further level after urlEncode. For example,
     * java.lang:type=GarbageCollector,name=Copy gives java/lang/type=GarbageCollector/name=Copy.
     */
    private static String mapMBeanName(ObjectName name)
    {
        final String domain = name.getDomain().replace('.', '/');
        // getKeyPropertyListString keeps the key order given when the name was created, so the
        // same MBean maps to the same path each time.
        final String[] properties = name.getKeyPropertyListString().split(",");
        for (int i = 0; i < properties.length; i++)
        {
            properties[i] = DiffusionPubCommon.urlEncode(
                properties[i], RESERVED_CHARS);
        }
        String dict = DiffusionPubCommon.join("/", properties);
        return domain + "/" + dict;
    }

    public boolean handles(Topic topic)
    {
        // isEnabled is tested first, so rootTopic, left null by a disabled constructor, is not
        // read while disabled. The match is a plain string prefix test on the root topic's name.
        return isEnabled() &&
               topic.getName().startsWith(rootTopic.getName());
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        isEnabled = enabled;
    }

    public String getManagementType()
    {
        return null;
    }


    /**
     * Name under which this adapter is exposed as a managed object.
     */
    public String getManagementName()
    {
        return "JMXAdapter";
    }

    /**
     * Delegate callback. Registration events build topics for the new MBean, unregistration events
     * prune them, and metrics-domain MBeans are ignored before either path runs.
     */
    public void handleNotification(Notification notification,
                                   Object handback)
    {
        if (notification instanceof MBeanServerNotification)
        {
            MBeanServerNotification serverNotif =
                (MBeanServerNotification)notification;
            String type = notification.getType();

            ObjectName objectName = serverNotif.getMBeanName();

            if (objectName.getDomain().equals(
                "com.dortaria.diffusion.metrics"))
            {
                return;
            }

            if (type.equals(MBEAN_ADDED))
            {
                try
                {
                    createMbeanTopic(objectName);
                }
                catch (Exception ex)
                {
                    if (LOG.isErrorEnabled())
                    {
                        LOG.error(
                            I18nUtils.getText(
                                "PUBLISHERS_JMX_CANNOT_CREATE_TOPIC_FOR_MBEAN"),
                            objectName, ex.getMessage());
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug("Exception stacktrace follows ..", ex);
                        }
                    }
                }
            }
            else
                if (type.equals(MBEAN_REMOVED))
                {
                    try
                    {
                        removeMbeanTopic(objectName);
                    }
                    catch (Exception ex)
                    {
                        if (LOG.isErrorEnabled())
                        {
                            LOG.error(
                                I18nUtils.getText(
                                    "PUBLISHERS_JMX_CANNOT_REMOVE_TOPIC_FOR_MBEAN"),
                                objectName, ex);
                        }
                    }
                }
                else
                {
                    // The constructor's filter admits only the two registration types, so reaching
                    // this branch is logged as an error.
                    if (LOG.isErrorEnabled())
                    {
                        LOG.error(
                            I18nUtils.getText(
                                "PUBLISHERS_JMX_UNEXPECTED_NOTIFICATION_TYPE"),
                            type);
                    }
                }
        }
        else
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(
                    I18nUtils.getText(
                        "PUBLISHERS_JMX_UNEXPECTED_NOTIFICATION_OBJECT"),
                    notification);
            }
        }
    }

    /**
     * Returns null when the topic has no attribute adapter attached or the fetch fails, and the
     * failure is logged.
     */
    public TopicMessage handleFetch(Topic topic,
                                    List<String> headers)
    {
        final Object attachment = topic.attachment();
        if (attachment instanceof JMXAttributeAdapter)
        {
            final JMXAttributeAdapter adapter =
                (JMXAttributeAdapter)attachment;
            try
            {
                final TopicMessage result = adapter.handleFetch(mbs, headers);
                // Every fetched attribute message is marked for compression before it is returned.
                result.setEncoding(Encoding.COMPRESS);
                return result;
            }
            catch (Exception ex)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error(
                        I18nUtils.getText(
                            "PUBLISHERS_JMX_CANNOT_GET_TOPIC"),
                        topic, ex.getMessage());
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("Exception stacktrace follows ..", ex);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Notification topics attach their JMX listener when the subscriber count is one, which is
     * treated as the first subscriber. Attribute topics join the polled set at that same count,
     * and every subscriber then gets the current value sent directly.
     */
    public void subscription(Client client, Topic topic, boolean loaded)
    {
        final Object attachment = topic.attachment();
        if (attachment instanceof MBeanNotification2TopicRelation)
        {
            MBeanNotification2TopicRelation relation =
                (MBeanNotification2TopicRelation)attachment;
            if (topic.getCurrentNumberOfSubscribers() == 1)
            {
                relation.addListener();
            }
            return;
        }
        else
            if (attachment instanceof JMXAttributeAdapter)
            {
                if (topic.getCurrentNumberOfSubscribers() == 1)
                {
                    // From now on the poll task refreshes this topic, whether or not the direct
                    // send below succeeds.
                    subscribedTopics.add(topic);
                    if(LOG.isTraceEnabled())
                    {
                        LOG.trace("Adding '{}' to subscribedTopics", topic);
                    }
                }

                final JMXAttributeAdapter adapter =
                    (JMXAttributeAdapter)attachment;
                try
                {
                    // The value is read from the MBean now and sent only to the subscribing
                    // client, not to the whole topic.
                    final TopicMessage message =
                        adapter.getCurrentValue(mbs);
                    message.setEncoding(Encoding.COMPRESS);
                    client.send(message);
                }
                catch (Exception ex)
                {
                    if (LOG.isErrorEnabled())
                    {
                        LOG.error(
                            I18nUtils.getText(
                                "PUBLISHERS_JMX_ATTRIBUTE_GET_ERROR"),
                            adapter, ex.getMessage());
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug("Exception stacktrace follows ..", ex);
                        }
                    }
                }
                return;
            }
    }

    /**
     * Reverses subscription when the count drops to zero: the notification listener is detached,
     * or the topic leaves the polled set.
     */
    public void unsubscription(Client client, Topic topic)
    {
        final Object attachment = topic.attachment();
        if (attachment instanceof MBeanNotification2TopicRelation)
        {
            MBeanNotification2TopicRelation relation =
                (MBeanNotification2TopicRelation)attachment;
            if (topic.getCurrentNumberOfSubscribers() == 0)
            {
                relation.removeListener();
            }
            return;
        }
        else
            if (attachment instanceof SimpleJMXAttributeAdapter)
            {
                if (topic.getCurrentNumberOfSubscribers() == 0)
                {
                    subscribedTopics.remove(topic);
                    if(LOG.isTraceEnabled())
                    {
                        LOG.trace("Removing '{}' from subscribedTopics", topic);
                    }
                }
                return;
            }
    }

    /**
     * Links one notification type of one MBean to one topic. It is attached to the topic in
     * walkMBean and registered with the MBean server only while the topic has subscribers.
     */
    private class MBeanNotification2TopicRelation
        implements NotificationListener
    {
        private final ObjectName objectName;

        private final String notificationType;

        private Topic topic;

        public MBeanNotification2TopicRelation(ObjectName objectName,
                                               String notificationType,
                                               Topic topic)
        {
            this.objectName = objectName;
            this.notificationType = notificationType;
            this.topic = topic;
        }

        /**
         * Removing by ObjectName and listener alone drops every registration of this listener on
         * that MBean. A missing registration is logged as a warning instead of being thrown.
         */
        public void removeListener()
        {
            try
            {
                mbs.removeNotificationListener(objectName, this);
                if (LOG.isDebugEnabled())
                {
                    LOG.debug(String
                            .format("No longer listening for \"%s\" from \"%s\"",
                                    notificationType, objectName));
                }
            }
            catch (ListenerNotFoundException ex)
            {
                if (LOG.isWarnEnabled())
                {
                    LOG.warn(I18nUtils
                            .getText("PUBLISHERS_JMX_LISTENER_NOT_FOUND"),
                            objectName, ex);
                }
            }
            catch (Exception ex)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error(I18nUtils
                            .getText("PUBLISHERS_JMX_EXCEPTION_WHEN_REMOVING_LISTENER"),
                            ex.getLocalizedMessage(), ex);
                }
            }
        }

        /**
         * The filter passes only this relation's notification type, and the handback is the
         * relation itself, which handleNotification checks.
         */
        public void addListener()
        {
            try
            {
                NotificationFilterSupport filter =
                    new NotificationFilterSupport();
                filter.enableType(notificationType);
                mbs.addNotificationListener(objectName, this, filter, this);
                if (LOG.isDebugEnabled())
                {
                    LOG.debug(String.format("Listening for \"%s\" from \"%s\"",
                                            notificationType, objectName));
                }
            }
            catch (InstanceNotFoundException ex)
            {
                // Raised when the MBean was unregistered before the first subscription; the topic
                // then simply receives no notifications.
                if (LOG.isErrorEnabled())
                {
                    LOG.error(I18nUtils
                            .getText("PUBLISHERS_JMX_INSTANCE_NOT_FOUND"),
                            objectName, ex);
                }
            }
        }

        public void handleNotification(Notification notification,
                                       Object handback)
        {
            // addListener always passes this object as the handback, so any other handback is
            // logged as unexpected.
            if (handback instanceof MBeanNotification2TopicRelation)
            {
                try
                {
                    TopicMessage message;
                    // DiffusionJMXNotification builds its own message; any other notification is
                    // written into a new delta message by the static populateMessage helper.
                    if (notification instanceof DiffusionJMXNotification)
                    {
                        DiffusionJMXNotification n =
                            (DiffusionJMXNotification)notification;
                        message = n.toMessage(topic);
                    }
                    else
                    {
                        message = topic.createDeltaMessage();
                        DiffusionJMXNotification.populateMessage(message, notification);
                    }
                    message.setEncoding(Encoding.COMPRESS);
                    // Published to the topic, so every current subscriber receives it, compressed.
                    topic.publishMessage(message);
                }
                catch (Exception ex)
                {
                    if (LOG.isErrorEnabled())
                    {
                        LOG.error(
                            I18nUtils.getText(
                                "PUBLISHERS_JMX_UNABLE_TO_SEND_MESSAGE"),
                            notification, ex);
                    }
                }
            }
            else
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error(
                        I18nUtils.getText(
                            "PUBLISHERS_JMX_UNEXPECTED_NOTIFICATION_OBJECT"),
                        notification);
                }
            }
        }
    }

}
