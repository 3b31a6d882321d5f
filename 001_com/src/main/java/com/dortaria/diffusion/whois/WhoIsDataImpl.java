package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.api.whois.WhoIsData;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * WhoIsDataImpl is a simple implementation of the {@link WhoIsData} interface.
 */
public final class WhoIsDataImpl implements WhoIsData {

    /**
     * Contains the whois data
     */
    private Map<String, String> theDetails = null;

    /**
     * Stays null until the first non-null child is added, so an object without children holds no
     * list.
     */
    private List<WhoIsData> theChildren = null;

    /**
     * Constructor
     */
    public WhoIsDataImpl() {
        // Passing null means the details start as a new empty LinkedHashMap.
        this(null);
    }

    /**
     * Constructor with values
     * 
     * @param values the data from whois
     */
    public WhoIsDataImpl(LinkedHashMap<String, String> values) {
        // The supplied map is kept as is, not copied, so the caller's later changes show through
        // here. A LinkedHashMap is needed because getType reads the first key in insertion order.
        if (values != null) {
            theDetails = values;
        } else {
            theDetails = new LinkedHashMap<String, String>();
        }
    }

    /**
     * @param child the child data
     * @see com.dortaria.diffusion.api.whois.WhoIsData#addChild(WhoIsData)
     */
    @Override
    public void addChild(WhoIsData child) {
        if (child != null) {
            // Null children are ignored.
            if (theChildren == null) {
                theChildren = new ArrayList<WhoIsData>();
            }
            theChildren.add(child);
        }
    }

    /**
     * Adds collection of values
     * 
     * @param values the values to add to this object
     * @see com.dortaria.diffusion.api.whois.WhoIsData#addValues(Map)
     */
    @Override
    public void addValues(Map<String, String> values) {
        // Keys new to this object are appended in the order the given map iterates. If this object
        // was empty, that map's first key becomes the type. Keys already present keep their
        // position and take the new value.
        theDetails.putAll(values);
    }

    /**
     * @return the list of children
     * @see com.dortaria.diffusion.api.whois.WhoIsData#children()
     */
    @Override
    public List<WhoIsData> children() {
        if (theChildren == null) {
            return Collections.emptyList();
        } else {
            // Returns the internal list itself, so changes made through it alter this object's
            // children. When there are no children, the returned list is immutable and empty.
            return theChildren;
        }
    }

    /**
     * @param type the type prefix of children to return
     * @return list of children whose type starts with the prefix requested
     * @see com.dortaria.diffusion.api.whois.WhoIsData#children(String)
     */
    @Override
    public List<WhoIsData> children(String type) {
        List<WhoIsData> foundChildren = new ArrayList<WhoIsData>();
        Iterator<WhoIsData> iterator = children().iterator();
        while (iterator.hasNext()) {
            WhoIsData child = iterator.next();
            // Matches by prefix, so a request for "inet" also returns a child of type "inetnum".
            if (child.getType() != null && child.getType().startsWith(type)) {
                foundChildren.add(child);
            }
        }
        return foundChildren;
    }

    /**
     * @return First element of data is the type of data held.
     * @see com.dortaria.diffusion.api.whois.WhoIsData#getType()
     */
    @Override
    public String getType() {
        // An object with no details has no type.
        if (theDetails.isEmpty()) {
            return null;
        } else {
            // The type is the first key inserted. Replacing that key's value with setValue keeps
            // it first.
            return theDetails.keySet().iterator().next();
        }
    }

    /**
     * @param key the key of the value
     * @return Value from map or NULL if value is not found
     * @see com.dortaria.diffusion.api.whois.WhoIsData#getValue
     *      (java.lang.String)
     */
    @Override
    public String getValue(String key) {
        return theDetails.get(key);
    }

    /**
     * @param key the prefix of the keys
     * @return the list of all values whose keys start with the prefix
     * @see WhoIsData#getValues(java.lang.String).
     */
    @Override
    public List<String> getValues(String key) {
        List<String> values = new ArrayList<String>();
        Iterator<String> keys = theDetails.keySet().iterator();
        while (keys.hasNext()) {
            String eachKey = keys.next();
            // Prefix match. An empty prefix returns every value in insertion order.
            if (eachKey.startsWith(key)) {
                values.add(theDetails.get(eachKey));
            }
        }
        return values;
    }

    /**
     * @return the map keys
     * @see WhoIsData#keys()
     */
    @Override
    public Set<String> keys() {
        // This is the live key view, so removing a key from it removes the entry here.
        return theDetails.keySet();
    }

    /**
     * Prints all values to the supplied PrintStream.
     * Format is:
     * 
     * <pre>
     *   *** &lt;Type name&gt; ***
     *   x1=y1
     *   x2=y2...
     *   xn=yn
     *   (List of children values...)
     *   
     *   *** &lt;Type name&gt; ***
     *   x1=y3
     *   x2=y4...
     *   xn=yn
     *   (List of children values...)
     * </pre>
     * 
     * @param out the PrintStream to which data will be written
     * @see WhoIsData#print(java.io.PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        if (out == null) {
            return;
        }
        // A blank line comes before each header, so nested children print as separate blocks. An
        // object with no details prints "*** null ***".
        out.println("\n*** " + getType() + " ***");
        // print Map
        Iterator<String> iterator = this.theDetails.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = theDetails.get(key);
            out.println(key + "=" + value);
        }

        // print Children
        if (theChildren != null) {
            Iterator<WhoIsData> children = theChildren.iterator();
            while (children.hasNext()) {
                // Children print recursively after this object's own values, depth first.
                children.next().print(out);
            }
        }
    }

    /**
     * @param key the key of the value
     * @param value the value to store
     * @see WhoIsData#setValue
     *      (java.lang.String, java.lang.String)
     */
    @Override
    public void setValue(final String key, final String value) {
        theDetails.put(key, value);
    }

}
