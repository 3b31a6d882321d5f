/*
 * Holds an entity class with parallel lists of dimension labels and values, and builds longer
 * names by copying both lists and appending, without changing the receiver. Equality and hashing
 * use class, values and labels. Ordering compares class, then labels, then values with null values
 * first, and works through the interface getters, so any MeasuredEntityName can be compared.
 */
package com.dortaria.diffusion.statistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link MeasuredEntityName}.
 *
 */
@Immutable
final class MeasuredEntityNameImpl implements MeasuredEntityName {

    private static final Comparator<MeasuredEntityName> COMPARATOR =
            Comparator.comparing(MeasuredEntityName::getEntityClass)
                    .thenComparing(
                            MeasuredEntityName::getDimensionLabels,
                            compareLists(String::compareTo))
                    .thenComparing(
                            MeasuredEntityName::getDimensionValues,
                            compareLists(Comparator.nullsFirst(String::compareTo)));

    /**
     * Orders lists element by element, and a list that is a prefix of the other sorts first: [a]
     * against [a, b] gives -1, and [b] against [a, c] gives a positive result from the first
     * elements.
     */
    private static <T extends Comparable<T>> Comparator<List<T>> compareLists(Comparator<? super T> comparator) {
        return (l1, l2) -> {
            Iterator<T> i1 = l1.iterator();
            Iterator<T> i2 = l2.iterator();
            while (i1.hasNext()) {
                if (!i2.hasNext()) {
                    //  List one is longer
                    return 1;
                }
                int e = comparator.compare(i1.next(), i2.next());
                if (e != 0) {
                    return e;
                }
            }

            if (i2.hasNext()) {
                //  List two is longer
                return -1;
            }
            else {
                //  Same length, all the same.
                return 0;
            }
        };
    }

    private final String entityClass;
    private final List<String> labels;
    private final List<String> values;

    /* package */ MeasuredEntityNameImpl(String entityClass, List<String> labels, List<String> values) {
        // The lists are stored as given; the dimension methods pass newly built lists.
        this.entityClass = entityClass;
        this.labels = labels;
        this.values = values;
    }

    @Override
    public MeasuredEntityName dimension(String label, String value) {
        List<String> ls = getDimensionLabels();
        List<String> allLabels = new ArrayList<>(ls.size() + 1);
        allLabels.addAll(ls);
        // Labels must be non-null while values may be null, which the value comparator and
        // toString tolerate.
        allLabels.add(Objects.requireNonNull(label, "label"));
        List<String> vs = getDimensionValues();
        List<String> allValues = new ArrayList<>(vs.size() + 1);
        allValues.addAll(vs);
        allValues.add(value);
        return new MeasuredEntityNameImpl(getEntityClass(), allLabels, allValues);
    }

    @Override
    public MeasuredEntityName dimension(List<String> newLabels, List<String> newValues) {
        // Labels and values must pair up one to one, as the getters promise corresponding order.
        if (newLabels.size() != newValues.size()) {
            throw new IllegalArgumentException(
                    newLabels + " and " + newValues + " have different sizes");
        }
        // With nothing to add, the receiver itself is returned instead of a copy.
        if (newLabels.isEmpty()) {
            return this;
        }
        // Only labels are null-checked; a null value is stored like any other.
        newLabels.forEach(Objects::requireNonNull);
        List<String> ls = getDimensionLabels();
        List<String> allLabels = new ArrayList<>(ls.size() + newLabels.size());
        allLabels.addAll(ls);
        allLabels.addAll(newLabels);
        List<String> vs = getDimensionValues();
        List<String> allValues = new ArrayList<>(vs.size() + newValues.size());
        allValues.addAll(vs);
        allValues.addAll(newValues);
        return new MeasuredEntityNameImpl(getEntityClass(), allLabels, allValues);
    }

    @Override
    public String getEntityClass() {
        return entityClass;
    }

    @Override
    public List<String> getDimensionLabels() {
        return labels;
    }

    @Override
    public List<String> getDimensionValues() {
        return values;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal names hash alike.
        int result = entityClass.hashCode();
        result = 31 * result + values.hashCode();
        result = 31 * result + labels.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Other implementations of the interface never compare equal, though compareTo can still
        // order them.
        if (!(o instanceof MeasuredEntityNameImpl)) {
            return false;
        }
        MeasuredEntityNameImpl other = (MeasuredEntityNameImpl) o;
        return entityClass.equals(other.entityClass) &&
               values.equals(other.values) &&
               labels.equals(other.labels);
    }

    @Override
    public int compareTo(MeasuredEntityName o) {
        return COMPARATOR.compare(this, o);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) {
            return entityClass;
        }
        // Only values appear in the text: class log with values [Hazelcast, warn] prints
        // log.Hazelcast.warn.
        return entityClass + "." + String.join(".", values);
    }
}
