/*
 * Keeps ServiceInfo values keyed by a string in a synchronized HashMap, and each method forwards a
 * single call to that map, so each add, remove, lookup or clear is atomic on its own.
 */
package javax.jmdns;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds registered ServiceInfo values by name. It essentially wraps a Map and
 * provides a synchronized map interface.
 */
public class RegisteredServiceInfoMap {

    /**
     * A later add under the same key replaces the earlier ServiceInfo, and this map also serves as
     * the lock that toString takes.
     */
    private Map<String, ServiceInfo> theServices = Collections.synchronizedMap(new HashMap<String, ServiceInfo>());

    RegisteredServiceInfoMap() {
        super();
    }

    void addService(String aType, ServiceInfo aService) {
        theServices.put(aType, aService);
    }

    void removeService(String aType) {
        theServices.remove(aType);
    }

    ServiceInfo getServiceInfo(String aType) {
        return theServices.get(aType);
    }

    boolean containsServiceInfo(String aType) {
        return theServices.containsKey(aType);
    }

    Iterator<ServiceInfo> iterator() {
        return theServices.values().iterator();
    }

    Collection<ServiceInfo> values() {
        return theServices.values();
    }

    void removeAllServices() {
        theServices.clear();
    }

    boolean isEmpty() {
        return theServices.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Holds the map's lock for the whole loop, because iterating a synchronized map's key set
        // is not guarded by the map itself.
        synchronized (theServices) {
            for (String key : theServices.keySet()) {
                sb.append("\n\t\tService: " + key + ": " + theServices.get(key));
            }
        }
        return sb.toString();
    }

}
