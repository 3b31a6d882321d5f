/*
 * Publishes the metrics of registered MBeans through a Prometheus collector that reads them by
 * reflection at each scrape. addMBean turns the namespace and label tags into parallel name and
 * value lists and stores an Export under the ObjectName, and removeMBean drops it. collect asks
 * each Export to invoke the no-argument accessors of its documented interface, merges the
 * resulting samples into families keyed by metric name, and converts them to MetricFamilySamples.
 * The only shared state is the concurrent map of exports; the families are built afresh by each
 * collect call.
 */
package com.dortaria.diffusion.api.metrics;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link MBeanExports} to Prometheus: a collector, registered with the
 * Prometheus registry, that reads the exported MBeans each time it is
 * collected.
 * <p>
 * The metrics of an MBean are the accessors of its documented interface
 * (see {@link PrometheusMBean#getDocumentedInterface}), other than those
 * marked {@link Ignore}. A metric is named by {@link Named}, or else
 * {@code diffusion_<type>_<property>} from the documented MBean type and the
 * Java bean property, in snake_case. Numbers and booleans are gauges, or
 * counters where marked {@link Counter}; the value of {@link Gauge} or
 * {@link Counter} is the unit, added to the name. Strings and enumerations
 * are info metrics, their value under the {@link Info} key; maps are info
 * metrics with a label for each entry. The MBean's name and its label tags
 * become labels of each sample.
 */
@ThreadSafe
public final class MBeanExportsImpl extends Collector implements MBeanExports {

    private static final String PREFIX = "diffusion_";
    /**
     * Label name under which the namespace passed to addMBean is given; it always precedes the tag
     * labels.
     */
    private static final String NAME_LABEL = "name";

    /**
     * Keyed by ObjectName, so adding an MBean under a name already present replaces its earlier
     * export. The concurrent map lets collect iterate while MBeans are added or removed.
     */
    private final Map<ObjectName, Export> theExports = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param registry the Prometheus registry to collect the MBeans into
     */
    public MBeanExportsImpl(CollectorRegistry registry) {
        // The collector is registered from the constructor, so a scrape may call collect before
        // any MBean is added; it then returns an empty list.
        register(registry);
    }

    @Override
    public void addMBean(
        final PrometheusMBean mBean,
        final ObjectName objectName,
        final String namespace,
        final List<Pair<String, String>> labelTags) {

        // Names and values are kept index for index, because each sample pairs them by position.
        final List<String> labelNames = new ArrayList<>();
        final List<String> labelValues = new ArrayList<>();
        if (namespace != null) {
            labelNames.add(NAME_LABEL);
            labelValues.add(namespace);
        }
        for (Pair<String, String> tag : labelTags) {
            // Keys are unquoted and then snake-cased, while values are only unquoted; for example
            // the tag key "ServerName" in quotes becomes the label server_name.
            labelNames.add(snakeCase(unquote(tag.getFirst())));
            labelValues.add(unquote(tag.getSecond()));
        }
        theExports.put(objectName, new Export(mBean, objectName, labelNames, labelValues));
    }

    @Override
    public void removeMBean(final ObjectName objectName) {
        theExports.remove(objectName);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        // Insertion order keeps families in the order first met, and one map for all exports
        // merges samples that share a metric name across MBeans.
        final Map<String, Family> families = new LinkedHashMap<>();
        for (Export export : theExports.values()) {
            export.collect(families);
        }
        final List<MetricFamilySamples> result = new ArrayList<>(families.size());
        for (Family family : families.values()) {
            result.add(new MetricFamilySamples(
                family.theName, family.theType, family.theHelp, family.theSamples));
        }
        return result;
    }

    /**
     * The samples of one metric family, gathered over the MBeans.
     */
    private static final class Family {
        private final String theName;
        private final Type theType;
        private final String theHelp;
        private final List<MetricFamilySamples.Sample> theSamples = new ArrayList<>();

        Family(String name, Type type, String help) {
            theName = name;
            theType = type;
            theHelp = help;
        }
    }

    /**
     * An exported MBean.
     */
    private static final class Export {
        private final PrometheusMBean theMBean;
        private final Class<?> theInterface;
        private final String theType;
        private final List<String> theLabelNames;
        private final List<String> theLabelValues;

        Export(
            PrometheusMBean mBean,
            ObjectName objectName,
            List<String> labelNames,
            List<String> labelValues) {
            theMBean = mBean;
            // With no documented interface this stays null, and the export contributes no samples.
            theInterface = PrometheusMBean.getDocumentedInterface(mBean);
            final DocumentedMBean documented =
                theInterface == null ? null : theInterface.getAnnotation(DocumentedMBean.class);
            // The annotation's type wins, otherwise the ObjectName's type key is used; with
            // neither, theType is empty and metric names carry no type segment.
            final String type = documented == null || documented.type().isEmpty() ?
                objectName.getKeyProperty("type") :
                documented.type();
            theType = type == null ? "" : snakeCase(type);
            theLabelNames = labelNames;
            theLabelValues = labelValues;
        }

        void collect(Map<String, Family> families) {
            if (theInterface == null) {
                return;
            }
            // getMethods includes inherited public methods and returns them in no fixed order, so
            // the order of samples within an MBean is not fixed either.
            for (Method method : theInterface.getMethods()) {
                if (method.getParameterCount() == 0 &&
                    method.getReturnType() != void.class &&
                    !method.isAnnotationPresent(Ignore.class)) {
                    collect(method, families);
                }
            }
        }

        private void collect(Method method, Map<String, Family> families) {
            final Object value;
            try {
                // An accessor that throws is reported as InvocationTargetException, so its metric
                // is skipped for this scrape without losing the rest.
                value = method.invoke(theMBean);
            }
            catch (IllegalAccessException | InvocationTargetException e) {
                // The value cannot be read now; it is left out of this collection.
                return;
            }
            if (value == null) {
                return;
            }

            final Description description = method.getAnnotation(Description.class);
            // Without a Description, the help text falls back to the bare property name, such as
            // ActiveSessions.
            final String help =
                description == null ? propertyName(method) : description.value();
            final Counter counter = method.getAnnotation(Counter.class);
            final Gauge gauge = method.getAnnotation(Gauge.class);
            final Info info = method.getAnnotation(Info.class);

            if (value instanceof Number || value instanceof Boolean) {
                // Booleans become 1 for true and 0 for false, so they can be gauges or counters
                // like any number.
                final double number = value instanceof Boolean ?
                    ((Boolean) value ? 1 : 0) :
                    ((Number) value).doubleValue();
                if (counter != null) {
                    // Example: type Server and accessor getSentMessages with no unit give the
                    // family diffusion_server_sent_messages and the sample
                    // diffusion_server_sent_messages_total; a Named value of bytes_total gives
                    // family bytes and sample bytes_total.
                    final String total = withUnit(metricName(method), counter.value());
                    // The family is named without the "_total" that its sample carries.
                    final String name = total.endsWith("_total") ?
                        total.substring(0, total.length() - 6) :
                        total;
                    add(families, name, Type.COUNTER, help,
                        name + "_total", theLabelNames, theLabelValues, number);
                }
                else {
                    // A unit already ending the name is not repeated, so getUptimeSeconds with
                    // unit seconds stays diffusion_server_uptime_seconds.
                    final String name =
                        withUnit(metricName(method), gauge == null ? "" : gauge.value());
                    add(families, name, Type.GAUGE, help,
                        name, theLabelNames, theLabelValues, number);
                }
            }
            else if (value instanceof Map) {
                // The lists are copied so that the entry labels do not leak into the export's
                // lists shared by its other samples; each entry adds a label after the MBean
                // labels, and the sample value is 1.
                final List<String> names = new ArrayList<>(theLabelNames);
                final List<String> values = new ArrayList<>(theLabelValues);
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    names.add(snakeCase(String.valueOf(entry.getKey())));
                    values.add(String.valueOf(entry.getValue()));
                }
                final String name = metricName(method);
                add(families, name, Type.INFO, help, name + "_info", names, values, 1);
            }
            else if (value instanceof CharSequence || value instanceof Enum || info != null) {
                final List<String> names = new ArrayList<>(theLabelNames);
                final List<String> values = new ArrayList<>(theLabelValues);
                names.add(snakeCase(info == null ? Info.DEFAULT_KEY : info.key()));
                values.add(String.valueOf(value));
                if (info != null) {
                    // Additional label names are followed each by the accessor giving its value.
                    final String[] additional = info.additional();
                    // The array is read in name and accessor pairs; an odd trailing element is
                    // ignored. For example, Version followed by getVersion adds the label version
                    // with that accessor's result.
                    for (int i = 0; i + 1 < additional.length; i += 2) {
                        names.add(snakeCase(additional[i]));
                        values.add(String.valueOf(read(additional[i + 1])));
                    }
                }
                final String name = metricName(method);
                add(families, name, Type.INFO, help, name + "_info", names, values, 1);
            }
        }

        /**
         * Looks up a public no-argument method of that name on the documented interface; if it is
         * missing or fails, null is returned and appears as the label value "null".
         */
        private Object read(String accessor) {
            try {
                return theInterface.getMethod(accessor).invoke(theMBean);
            }
            catch (ReflectiveOperationException e) {
                return null;
            }
        }

        private String metricName(Method method) {
            final Named named = method.getAnnotation(Named.class);
            if (named != null) {
                // A Named value is used as given apart from snake-casing: no prefix and no type
                // are added.
                return snakeCase(named.value());
            }
            return theType.isEmpty() ?
                PREFIX + snakeCase(propertyName(method)) :
                PREFIX + theType + "_" + snakeCase(propertyName(method));
        }
    }

    private static void add(
        Map<String, Family> families,
        String familyName,
        Type type,
        String help,
        String sampleName,
        List<String> labelNames,
        List<String> labelValues,
        double value) {
        // The first MBean to create a family fixes its type and help; a later sample of another
        // type under the same name is dropped rather than mixed in.
        final Family family =
            families.computeIfAbsent(familyName, n -> new Family(n, type, help));
        if (family.theType == type) {
            family.theSamples.add(new MetricFamilySamples.Sample(
                sampleName,
                Collections.unmodifiableList(labelNames),
                Collections.unmodifiableList(labelValues),
                value));
        }
    }

    /**
     * @return the Java bean property name of an accessor
     */
    private static String propertyName(Method method) {
        final String name = method.getName();
        // The length checks keep bare "get" or "is" as they are; names with neither prefix, such
        // as size, are used whole.
        if (name.startsWith("get") && name.length() > 3) {
            return name.substring(3);
        }
        if (name.startsWith("is") && name.length() > 2) {
            return name.substring(2);
        }
        return name;
    }

    private static String withUnit(String name, String unit) {
        if (unit.isEmpty()) {
            return name;
        }
        final String suffix = "_" + snakeCase(unit);
        return name.endsWith(suffix) ? name : name + suffix;
    }

    private static String unquote(String s) {
        // Only values beginning with a double quote are unquoted; a malformed quoted value fails
        // in ObjectName.unquote and is kept as given.
        if (s.length() > 1 && s.charAt(0) == '"') {
            try {
                return ObjectName.unquote(s);
            }
            catch (IllegalArgumentException e) {
                return s;
            }
        }
        return s;
    }

    /**
     * Convert a name to snake_case, for example {@code TotalNumberOfConnections}
     * to {@code total_number_of_connections} and {@code HTTPPort} to
     * {@code http_port}.
     */
    static String snakeCase(String name) {
        final StringBuilder result = new StringBuilder(name.length() + 8);
        final int length = name.length();
        for (int i = 0; i < length; i++) {
            final char c = name.charAt(i);
            // An upper-case letter is lowered and preceded by an underscore when it follows a
            // lower-case letter or a digit, so Http2Port becomes http2_port.
            if (Character.isUpperCase(c)) {
                final boolean afterLower =
                    i > 0 && (Character.isLowerCase(name.charAt(i - 1)) ||
                        Character.isDigit(name.charAt(i - 1)));
                final boolean endOfAcronym =
                    i > 0 && Character.isUpperCase(name.charAt(i - 1)) &&
                        i + 1 < length && Character.isLowerCase(name.charAt(i + 1));
                if (afterLower || endOfAcronym) {
                    result.append('_');
                }
                result.append(Character.toLowerCase(c));
            }
            else if (Character.isLetterOrDigit(c) && c < 128) {
                result.append(c);
            }
            else {
                // Any other character, such as a hyphen or a space, becomes an underscore, so
                // bytes-sent gives bytes_sent.
                result.append('_');
            }
        }
        // Collapses runs of underscores, for example Queue__Depth, lowered to queue__depth, ends
        // as queue_depth; a leading underscore is kept.
        return result.toString().replaceAll("__+", "_");
    }
}
