/*
 * Converts metadata trees to and from XML strings by delegating to MetadataFactory, and turns the
 * factory's APIException into the JAXBException that the codec interface declares. Encode and
 * decode follow the same unwrapping rule and hold no state.
 */
package com.dortaria.diffusion.server.topic.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;
import com.dortaria.diffusion.content.metadata.MetadataCodec;

import javax.xml.bind.JAXBException;

import net.jcip.annotations.Immutable;

/**
 * Metadata codec implementation for use on server side.
 */
@Immutable
public final class MetadataCodecServerImpl implements MetadataCodec {

    /**
     * {@inheritDoc}
     */
    @Override
    public String encode (Object metadata) throws JAXBException {
        try {
            // The argument must be an MNode; anything else fails here with a ClassCastException,
            // which the catch below does not handle, so it escapes unwrapped.
            return MetadataFactory.encodeAsXML((MNode)metadata);
        }
        catch (APIException ex) {
            Throwable cause = ex.getCause();
            // A JAXB failure cause is thrown as is; any other failure is wrapped with the
            // APIException as its linked cause.
            if (cause instanceof JAXBException) {
                throw (JAXBException)cause;
            }
            throw new JAXBException("Encode error", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object decode (String xml) throws JAXBException {
        // Null is rejected before reaching the factory, so a missing document shows up as a
        // NullPointerException rather than as a JAXBException.
        if (xml == null) {
            throw new NullPointerException("Null xml");
        }
        try {
            return MetadataFactory.decodeFromXML(xml);
        }
        catch (APIException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof JAXBException) {
                throw (JAXBException)cause;
            }
            else {
                throw new JAXBException("Decode error", ex);
            }
        }
    }
}
