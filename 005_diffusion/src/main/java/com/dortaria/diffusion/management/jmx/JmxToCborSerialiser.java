/*
 * Turns a list of MBean name patterns into one CBOR map. The patterns are ORed into a single query
 * on the platform MBean server, and each matching bean becomes an entry keyed by its canonical
 * name holding a map of attribute names to values. Beans in the Diffusion domain whose server key
 * differs from this server are left out. Attributes that fail to read are recorded per bean in
 * blackList, shared across calls under its own lock, so later fetches skip them. Open-type values
 * such as CompositeData, TabularData and arrays are written recursively.
 */
package com.dortaria.diffusion.management.jmx;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.datatype.impl.cbor.JacksonContext;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Class to serialise a group of JMX beans into CBOR format
 *
 */
@ThreadSafe
class JmxToCborSerialiser {
    private static final Logger LOG = I18nLogger.getLogger(JmxToCborSerialiser.class);
    private static final ImmutableSet<String> MAP_KEYS = ImmutableSet.of("key", "value");

    private final MBeanServer mBeanServer;
    /**
     * Entries are only added or grown, never removed, so a bean's excluded set only gets larger
     * over the life of the serialiser.
     */
    @GuardedBy("blackList")
    private final Map<ObjectName, ImmutableSet<String>> blackList = new HashMap<>();
    private final String serverName;

    /**
     * Constructor.
     * @param serverConfig Used to filter out MBeans from other servers in a Farm
     */
    JmxToCborSerialiser(ServerConfig serverConfig) {
        this.mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // Kept in the quoted form ObjectName.quote returns, because isMBeanFromAnotherServer
        // compares it with the raw text of the server key property.
        this.serverName = ObjectName.quote(serverConfig.getServerName());
    }

    /**
     * Fetch the JMX beans that matches the strings and return it as CBOR
     *
     * @param objects list of JMX pattern names
     * @return CBOR bytes of a one level JSON with JMX patterns matched to JSON of each MBean
     * @throws IOException CBOR writer can throw exception
     * @throws MalformedObjectNameException If object name can not be constructed from name string
     */
    public IBytes serialiseJmxBeans(Collection<String> objects)
            throws IOException, MalformedObjectNameException {
        // Each pattern becomes an ObjectName, which is itself a QueryExp, and reduce ORs them; for
        // example java.lang:type=Memory and java.lang:type=Threading give one query matching
        // either bean. An empty collection leaves nothing to reduce, so no query runs and the
        // result is an empty CBOR map. A malformed pattern is thrown as
        // MalformedObjectNameException.
        Set<ObjectName> names = objects
                .stream()
                .map(LambdaCheckedExceptionWorkarounds.rethrowFunction(ObjectName::new))
                .<QueryExp>map(ObjectName.class::cast)
                .reduce(Query::or)
                .map(q -> mBeanServer.queryNames(null, q))
                .orElse(Collections.emptySet());

        return mBeansToCBOR(names);
    }

    private IBytes mBeansToCBOR(Set<ObjectName> objectNames)
            throws IOException {

        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        final CBORGenerator generator = JacksonContext.CBOR_FACTORY.createGenerator(out);
        generator.writeStartObject();
        for (final ObjectName objectName : objectNames) {
            try {
                // MBean info is read before anything is written for the bean, so a bean that
                // vanished after the query is skipped without leaving a half-written entry.
                MBeanInfo mBeanInfo = mBeanServer.getMBeanInfo(objectName);
                mBeanToCBOR(generator, objectName, mBeanInfo);
            } catch (final JMException e) {
                LOG.debug("Failed to get MBean info", e);
            }
        }
        generator.writeEndObject();
        generator.flush();

        return out.toIBytes();
    }

    private void mBeanToCBOR(CBORGenerator generator, ObjectName objectName, MBeanInfo mBeanInfo) throws IOException {
        if (isMBeanFromAnotherServer(objectName)) {
            return;
        }

        generator.writeObjectFieldStart(objectName.getCanonicalName());

        final ImmutableSet<String> excluded;
        synchronized (blackList) {
            // On a bean's first visit its entry is created, holding SessionLocks for the Diffusion
            // Server MBean and empty otherwise. The local set is a snapshot, so failures recorded
            // below only affect later calls.
            excluded = blackList.computeIfAbsent(objectName, on -> {
                // The SessionLocks attribute of the Diffusion Server MBean is always excluded
                if (isDiffusionMBean(on) && "Server".equals(on.getKeyProperty("type"))) {
                    return ImmutableSet.of("SessionLocks");
                }

                return ImmutableSet.empty();
            });
        }

        for (final MBeanAttributeInfo attributeInfo : mBeanInfo.getAttributes()) {
            String attributeName = attributeInfo.getName();
            if (!excluded.contains(attributeName)) {
                Object value;
                try {
                    value = mBeanServer.getAttribute(objectName, attributeName);
                } catch (final InstanceNotFoundException e) {
                    // A missing bean is not recorded in blackList; only this attribute is skipped.
                    LOG.debug("MBean {} not found", objectName, e);
                    // Keeps value undefined => will not be written below
                    continue;
                } catch (JMException | RuntimeException e) {
                    // Failures caused by UnsupportedOperationException are not logged, but each
                    // failing attribute is recorded in blackList either way.
                    if (!(e.getCause() instanceof UnsupportedOperationException)) {
                        LOG.warn("JMX_SERVICE_CANT_READ_MBEAN", attributeName, objectName, e);
                    }

                    synchronized (blackList) {
                        // The entry exists here, since computeIfAbsent above created it and
                        // nothing removes entries; with records the attribute so later calls skip
                        // it.
                        blackList.compute(objectName, (on, existing) -> existing.with(attributeName));
                    }

                    // Keeps value undefined => will not be written below
                    continue;
                }
                // Attributes holding an ObjectName are left out entirely, field name included.
                if (!(value instanceof ObjectName)) {
                    generator.writeFieldName(attributeName);
                    attributeValueToCBOR(generator, value);
                }
            }
        }
        generator.writeEndObject();
    }

    private boolean isMBeanFromAnotherServer(ObjectName objectName) {
        return isDiffusionMBean(objectName)
                && !serverName.equals(objectName.getKeyProperty("server"));
    }

    private static boolean isDiffusionMBean(ObjectName name) {
        return "com.dortaria.diffusion".equals(name.getDomain());
    }

    private static void attributeValueToCBOR(CBORGenerator generator, Object value) throws IOException {
        if (value == null) {
            generator.writeNull();
        } else if (value instanceof CompositeData) {
            serialiseCompositeData(generator, (CompositeData) value);
        } else if (value instanceof TabularData) {
            serialiseTabularData(generator, (TabularData) value);
        } else if (value.getClass().isArray()) {
            serialiseArray(generator, value);
        } else {
            // Any other value goes to the generator's writeObject; if it rejects the value with
            // IllegalStateException, the value's toString text is written instead.
            try {
                generator.writeObject(value);
            } catch (IllegalStateException e) {
                generator.writeString(value.toString());
            }
        }
    }

    private static void serialiseTabularData(CBORGenerator generator, TabularData tabDataValue) throws IOException {
        generator.writeStartObject();
        Collection<?> values = tabDataValue.values();
        // An empty table is written as an empty map.
        if (!values.isEmpty()) {
            CompositeData next = (CompositeData) values.iterator().next();
            // All rows of a TabularData share the table's row type, so the first row decides the
            // layout for every row; rows with exactly the items key and value, as open-type maps
            // have, are written as a plain map.
            boolean isMap = next.getCompositeType().keySet().equals(MAP_KEYS);
            if (isMap) {
                // write Map
                for (Object value : values) {
                    CompositeData cd = (CompositeData) value;
                    // For example rows {key=a, value=1} and {key=b, value=2} become {a: 1, b: 2}.
                    generator.writeFieldName(cd.get("key").toString());
                    attributeValueToCBOR(generator, cd.get("value"));
                }
            }
            else {
                // write Table of rows
                List<String> indexNames = tabDataValue.getTabularType().getIndexNames();
                for (Object value : values) {
                    CompositeData cd = (CompositeData) value;
                    // The field name is the row's index values joined by commas; index names name
                    // and id with a row name=x, id=3 give "x,3". The whole row, index items
                    // included, is written as the value.
                    String key = indexNames.stream()
                            .map(cd::get)
                            .map(Object::toString)
                            .collect(Collectors.joining(","));
                    generator.writeFieldName(key);
                    attributeValueToCBOR(generator, value);
                }
            }
        }
        generator.writeEndObject();
    }

    private static void serialiseArray(CBORGenerator generator, Object value) throws IOException {
        int size = Array.getLength(value);
        // The length is known up front, so a sized CBOR array is started; primitive arrays are
        // read element by element through reflection, boxed.
        generator.writeStartArray(size);
        for (int i = 0; i < size; i++) {
            attributeValueToCBOR(generator, Array.get(value, i));
        }
        generator.writeEndArray();
    }

    private static void serialiseCompositeData(CBORGenerator generator, CompositeData value) throws IOException {
        generator.writeStartObject();

        // Each item is written under its own name, recursing into nested open types; a null item
        // becomes CBOR null.
        for (String fieldName : value.getCompositeType().keySet()) {
            generator.writeFieldName(fieldName);
            attributeValueToCBOR(generator, value.get(fieldName));
        }

        generator.writeEndObject();
    }
}
