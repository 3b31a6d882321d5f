/*
 * Holds the single JAXBContext for the xml package and gives each thread its own Marshaller and
 * Unmarshaller, created on first use. Marshallers and unmarshallers are not thread-safe, but the
 * shared context is. The context is built when the enum constant is initialised.
 */
package com.dortaria.diffusion.content.metadata.record;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.jcip.annotations.ThreadSafe;

/**
 * Helper class holding thread-local pools of marshaller and unmarshaller.
 */
@ThreadSafe
public enum RecordMetadataJAXBSupport {

    /**
     * Only instance for obtaining singleton object.
     */
    RECORD_METADATA_JAXB;

    private final ThreadLocal<Marshaller> marshallerPool;
    private final ThreadLocal<Unmarshaller> unmarshallerPool;

    RecordMetadataJAXBSupport() {
        final JAXBContext jaxbContext;
        try {
            jaxbContext = JAXBContext
                .newInstance("com.dortaria.diffusion.content.metadata.xml",
                    RecordMetadataJAXBSupport.class.getClassLoader());
        }
        catch (JAXBException e) {
            // Failing to create the context is treated as impossible. The AssertionError escapes
            // class initialisation, and the enum cannot be used afterwards.
            throw new AssertionError(e);
        }
        // withInitial runs the lambda once per thread, on its first get. Properties a caller sets
        // on the marshaller therefore stay in place for that thread's later calls.
        marshallerPool = ThreadLocal.withInitial(() -> {
            try {
                return jaxbContext.createMarshaller();
            }
            catch (JAXBException e1) {
                throw new AssertionError(e1);
            }
        });
        unmarshallerPool = ThreadLocal.withInitial(() -> {
            try {
                return jaxbContext.createUnmarshaller();
            }
            catch (JAXBException e1) {
                throw new AssertionError(e1);
            }
        });
    }

    /**
     * @return a marshaller for current thread
     */
    public Marshaller marshaller() {
        return marshallerPool.get();
    }

    /**
     * @return an unmarshaller for current thread
     */
    public Unmarshaller unmarshaller() {
        return unmarshallerPool.get();
    }
}
