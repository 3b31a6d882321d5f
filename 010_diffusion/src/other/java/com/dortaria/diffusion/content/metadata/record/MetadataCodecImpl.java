/*
 * Adapts a MetadataFactory to the MetadataCodec interface. Both directions delegate to the
 * factory's XML encoding and decoding, and any JAXBException is rethrown as a
 * MetadataCodecException with the same message and the original as its cause. The factory, set
 * once in the constructor, is the only state.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MetadataFactory;
import com.dortaria.diffusion.content.metadata.MetadataCodec;
import com.dortaria.diffusion.content.metadata.MetadataCodecException;

import javax.xml.bind.JAXBException;

import net.jcip.annotations.Immutable;

/**
 * A reference implementation of codec for metadata documents.
 */
@Immutable
public final class MetadataCodecImpl implements MetadataCodec {

    private final MetadataFactory theMetadataFactory;

    /**
     * Constructor
     *
     * @param metadataFactory
     */
    public MetadataCodecImpl(MetadataFactory metadataFactory) {
        theMetadataFactory = metadataFactory;
    }

    @Override
    public String encode(Object metadata) throws MetadataCodecException {
        try {
            // The cast means an argument that is not an MNode fails with ClassCastException rather
            // than MetadataCodecException.
            return theMetadataFactory.encodeAsXML((MNode) metadata);
        }
        catch (JAXBException jaxb) {
            throw new MetadataCodecException(jaxb.getMessage(), jaxb);
        }
    }

    @Override
    public Object decode(String xml) throws MetadataCodecException {
        try {
            return theMetadataFactory.decodeFromXML(xml);
        }
        catch (JAXBException jaxb) {
            throw new MetadataCodecException(jaxb.getMessage(), jaxb);
        }
    }
}
