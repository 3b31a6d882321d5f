package com.dortaria.diffusion.statistics;

import java.util.Collections;
import java.util.List;

/**
 * A name (class and dimensions) for an measured entity.
 *
 * This represents the metadata associated with a set of metrics.
 *
 * The entity class is a stable name for something (function).
 *
 * Additional labels can be added to distinguish different things within this class.
 *
 * E.g. the following could be entities:
 *
 * - clients.{clientType}
 * - clients.{clientType}.{clientId}
 *
 * The class, clients, would be fixed but the dimensions could vary.  The dimension values would be the clientType,
 * clientId.
 *
 * Objects of this class are immutable.
 *
 */
public interface MeasuredEntityName extends Comparable<MeasuredEntityName> {

    /**
     * Create an instance.
     *
     * @param entityClass entity class
     *
     * @return instance
     */
    public static MeasuredEntityName createMeasuredEntityName(String entityClass) {
        // The new name starts with no dimensions. Each dimension() call returns a new instance
        // with one more label and value appended. The order of those calls fixes the order of
        // labels and values, and that order matters for equality and comparison.
        return new MeasuredEntityNameImpl(entityClass, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Define the value of a dimension.
     *
     * @param label dimension label
     * @param value dimension value
     *
     * @return new instance
     */
    public MeasuredEntityName dimension(String label, String value);

    /**
     * Define the values of the dimensions.
     *
     * @param labels dimension labels
     * @param values dimension values
     *
     * @return new instance
     */
    public MeasuredEntityName dimension(List<String> labels, List<String> values);

    /**
     * Get the entity class.
     *
     * @return entity class
     */
    public String getEntityClass();

    /**
     * Get the dimension labels.
     *
     * This is guaranteed to be in corresponding order to {@link #getDimensionValues()}.
     *
     * @return labels
     */
    public List<String> getDimensionLabels();

    /**
     * Get the dimension values.
     *
     * This is guaranteed to be in corresponding order to {@link #getDimensionLabels()}.
     *
     * @return values
     */
    public List<String> getDimensionValues();
}
