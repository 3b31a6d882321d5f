/*
 * Describes one kind of connection. Its fixed identity is a display name, an optional byte
 * signature, an optional header value and an id. It also holds a list of categories that can grow
 * after construction. The categories are joined into a comma-separated string that is cached until
 * the next addCategory call. Equality and hash code depend only on the id.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.ConnectionType;

import java.util.ArrayList;
import java.util.List;

public final class ConnectionTypeImpl implements ConnectionType {

    private final String theDisplayName;

    private final Byte theByteValue;

    private final String theHeaderValue;

    private final Integer theId;

    /**
     * Changed only by addCategory, which also clears the cached string.
     */
    private List<ConnectionCategory> theCategories = new ArrayList<ConnectionCategory>();

    /**
     * Cached form of theCategories. Null means it must be rebuilt. It is volatile so that a reset
     * made by one thread is seen by others.
     */
    private volatile String theCategoriesString = null;

    public ConnectionTypeImpl(String displayName, Byte byteValue, String headerValue, Integer id) {

        theDisplayName = displayName;
        theByteValue = byteValue;
        theHeaderValue = headerValue;
        theId = id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.ConnectionType#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return theDisplayName;
    }

    /**
     * Appends the categories in brackets. A type named "Web" with categories A and B gives "Web
     * [A,B]"; with no categories it gives "Web []".
     */
    public String getFullDisplayName() {

        StringBuilder sb = new StringBuilder(getDisplayName());
        sb.append(" [").append(getCategoriesString()).append("]");
        return sb.toString();
    }

    public Integer getId() {
        return theId;
    }

    public Byte getByteSignature() {
        return theByteValue;
    }

    public String getHeaderValue() {
        return theHeaderValue;
    }

    public void addCategory(ConnectionCategory category) {
        theCategories.add(category);
        // Clears the cache so the next getCategoriesString call includes the new category.
        theCategoriesString = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dortaria.diffusion.api.ConnectionType#isCategory(com.dortaria
     * .diffusion.api.ConnectionCategory)
     */
    @Override
    public boolean isCategory(ConnectionCategory category) {
        // Uses equals on the held list, so a category added twice is still found.
        return theCategories.contains(category);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.ConnectionType#getCategories()
     */
    @Override
    public List<ConnectionCategory> getCategories() {
        return theCategories;
    }

    public String getCategoriesString() {

        // Built lazily. Two threads may both rebuild it at the same time, but they produce the
        // same string.
        if (theCategoriesString == null) {

            StringBuilder sb = new StringBuilder();
            boolean delimiter = false;
            for (ConnectionCategory category : theCategories) {
                // The flag puts a comma before every category except the first: [A, B, C] gives
                // "A,B,C", [A] gives "A", and an empty list gives "".
                if (delimiter) {
                    sb.append(",");
                }
                else {
                    delimiter = true;
                }
                sb.append(category.toString());
            }
            theCategoriesString = sb.toString();
        }

        return theCategoriesString;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof ConnectionTypeImpl)) {
            return false;
        }

        // Comparing hash codes means comparing ids. Two instances with different names but the
        // same id are equal. A null id gives -1, so it matches another null id and also an id of
        // -1.
        return ((ConnectionTypeImpl) obj).hashCode() == hashCode();
    }

    @Override
    public int hashCode() {

        // A null id is given the fixed hash -1, so no NullPointerException is thrown.
        if (theId == null) {
            return -1;
        }

        return theId.intValue();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
