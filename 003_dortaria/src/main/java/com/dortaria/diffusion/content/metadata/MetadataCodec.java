package com.dortaria.diffusion.content.metadata;

import javax.xml.bind.JAXBException;

/**
 * Verity metadata classes have lots of methods but really they are just a structure. We don't want to add
 * lots of methods for encoding these structures. Instead this interface includes just two simple methods for encoding
 * and decoding metadata structures using an injected metadata handler, which can later be swapped out, or mocked if necessary.
 *
 */
public interface MetadataCodec {

    /**
     * Turn an internal metadata structure into XML
     */
    public String encode(Object metadata) throws JAXBException;

    /**
     * Turn XML into interal metadata structures
     */
    public Object decode(String xml) throws JAXBException;
}
