package com.dortaria.diffusion.topics.views;

import net.jcip.annotations.Immutable;

/**
 * A topic view specification with the name of the view.
 *
 */
@Immutable
public final class NamedTopicViewSpecification {

    private final String name;
    private final String specification;

    /**
     * Constructor.
     *
     * @param name the name of the view
     * @param specification the specification of the view
     */
    public NamedTopicViewSpecification(String name, String specification) {
        this.name = name;
        this.specification = specification;
    }

    /**
     * @return the name of the view
     */
    public String getName() {
        return name;
    }

    /**
     * @return the specification of the view
     */
    public String getSpecification() {
        return specification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final NamedTopicViewSpecification that = (NamedTopicViewSpecification) o;
        return name.equals(that.name) && specification.equals(that.specification);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + specification.hashCode();
    }

    @Override
    public String toString() {
        return "NamedTopicViewSpecification[" + name + ", " + specification + ']';
    }
}
