package com.dortaria.diffusion.api.metrics;

import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * Marker interface for MBeans exported to Prometheus.
 */
public interface PrometheusMBean {

    /**
     * Picks the interface directly implemented by the MBean's class that is
     * annotated with {@link DocumentedMBean}.
     *
     * @param mBean The MBean to inspect.
     * @return The class that documents this MBean, or <code>null</code> if
     *         there is none.
     * @throws IllegalStateException if more than one documented interface
     *         is implemented.
     */
    static Class<?> getDocumentedInterface(PrometheusMBean mBean) {
        final Class<?> mbeanClass = mBean.getClass();
        Class<?> documentedInterface = null;

        // Only interfaces the MBean's own class declares are checked. Ones inherited through a
        // superclass are not, so a subclass returns null unless it redeclares the interface.
        for(final Class<?> parentInterface: mbeanClass.getInterfaces()) {
            final DocumentedMBean parentAnnotation = parentInterface.getAnnotation(DocumentedMBean.class);
            if(parentAnnotation != null) {
                // A second annotated interface is rejected rather than choosing one by declaration
                // order.
                if(documentedInterface != null) {
                    throw new IllegalStateException("MBean " + mbeanClass.getName() + " has multiple documented interfaces");
                }
                documentedInterface = parentInterface;
            }
        }

        return documentedInterface;
    }

}
