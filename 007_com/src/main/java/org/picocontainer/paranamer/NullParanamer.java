/*
 * Answers every parameter-name lookup with the shared Paranamer.EMPTY_NAMES constant, whatever
 * method or constructor is passed.
 */
package org.picocontainer.paranamer;

import java.lang.reflect.AccessibleObject;

/**
 * Implementation that never finds any names.
 */
class NullParanamer implements Paranamer {
    @Override
    public String[] lookupParameterNames(final AccessibleObject methodOrConstructor) {
        return Paranamer.EMPTY_NAMES;
    }

    /**
     * The throwExceptionIfMissing flag is ignored, so missing names never cause a throw here.
     */
    @Override
    public String[] lookupParameterNames(final AccessibleObject methodOrConstructor, boolean throwExceptionIfMissing) {
        return Paranamer.EMPTY_NAMES;
    }
}
