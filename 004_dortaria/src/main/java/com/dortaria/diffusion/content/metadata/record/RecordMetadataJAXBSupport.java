/*
 * Holds one JAXB context for the metadata XML binding package, loaded through this enum's class
 * loader. Each thread gets its own Marshaller and Unmarshaller, created on that thread's first
 * call, so no two threads share one. Any JAXBException while creating the context or a marshaller
 * becomes an AssertionError.
 */
package com.dortaria.diffusion.content.metadata.record;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public enum RecordMetadataJAXBSupport {

    /**
     * The single instance. Its constructor runs when the enum is first used, so a failure to build
     * the context surfaces at that point.
     */
    RECORD_METADATA_JAXB;

    private final ThreadLocal<Marshaller> marshallerPool;
    private final ThreadLocal<Unmarshaller> unmarshallerPool;

    private RecordMetadataJAXBSupport() {
        final JAXBContext jaxbContext;
        try {
            jaxbContext = JAXBContext.newInstance("com.dortaria.diffusion.content.metadata.xml",
                                                  RecordMetadataJAXBSupport.class.getClassLoader());
        }
        catch (JAXBException ex) {
            throw new AssertionError(ex);
        }
        // Both thread locals capture the same context, which JAXB allows to be shared across
        // threads.
        this.marshallerPool = new ThreadLocal<Marshaller>() {
            @Override
            protected Marshaller initialValue() {
                try {
                    return jaxbContext.createMarshaller();
                }
                catch (JAXBException ex) {
                    throw new AssertionError(ex);
                }
            }
        };
        this.unmarshallerPool = new ThreadLocal<Unmarshaller>() {
            @Override
            protected Unmarshaller initialValue() {
                try {
                    return jaxbContext.createUnmarshaller();
                }
                catch (JAXBException ex) {
                    throw new AssertionError(ex);
                }
            }
        };
    }

    public Marshaller marshaller() {
        return this.marshallerPool.get();
    }

    public Unmarshaller unmarshaller() {
        return this.unmarshallerPool.get();
    }

}
