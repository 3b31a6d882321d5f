package com.dortaria.diffusion.api.metrics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.List;

import javax.management.ObjectName;

/**
 * Represents locations to which MBeans are exported.
 */
public interface MBeanExports {
    
    /**
     * Adds an MBean to the exporter.
     * @param mBean The MBean to add.
     * @param objectName The name of this MBean (must be unique).
     * @param namespace An optional namespace (can be <code>null</code>).
     * @param labelTags Extra metrics labels to add to this MBean's properties.
     */
    void addMBean(
        final PrometheusMBean mBean, 
        final ObjectName objectName, 
        final String namespace,
        final List<Pair<String, String>> labelTags
    );

    /**
     * Removes an MBean from the exporter.
     * @param objectName The name of the bean to remove.
     */
    void removeMBean(final ObjectName objectName);

}
