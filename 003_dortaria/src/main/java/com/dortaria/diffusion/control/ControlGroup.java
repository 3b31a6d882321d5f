package com.dortaria.diffusion.control;

import net.jcip.annotations.Immutable;

/**
 * A named group of control registrations. A control point's pool of
 * handlers belongs to one group; handlers of other groups are refused.
 */
@Immutable
public final class ControlGroup {

    /**
     * The group that registrations belong to unless they name another.
     */
    public static final ControlGroup DEFAULT = new ControlGroup("default");

    private final String theName;

    /**
     * Constructor.
     *
     * @param name the group name
     */
    public ControlGroup(String name) {
        if (name == null) {
            throw new NullPointerException("Control group name is null");
        }
        theName = name;
    }

    /**
     * @return the group name
     */
    public String getName() {
        return theName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ControlGroup && theName.equals(((ControlGroup) obj).theName);
    }

    @Override
    public int hashCode() {
        return theName.hashCode();
    }

    @Override
    public String toString() {
        return theName;
    }
}
