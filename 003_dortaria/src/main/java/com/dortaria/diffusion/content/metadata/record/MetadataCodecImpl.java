package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.content.metadata.MetadataCodec;

import javax.xml.bind.JAXBException;

import net.jcip.annotations.Immutable;

/**
 * Verity metadata classes have lots of methods but really they are just a structure. We don't want to add
 * lots of methods for encoding these structures. Instead this interface includes just two simple methods for encoding
 * and decoding metadata structures using an injected metadata handler, which can later be swapped out, or mocked if necessary.
 * 
 */
@Immutable
public final class MetadataCodecImpl implements MetadataCodec { 

	/**
	 * Stored as given; every encode and decode call is passed on to this factory.
	 */
	private final MetadataFactoryImpl theMetadataFactory;
	
	/**
	 * Construct metadata codec
	 */
	public MetadataCodecImpl(MetadataFactoryImpl metadataFactory) {
		theMetadataFactory = metadataFactory;
	}
	
    /**
     * Turn an internal metadata structure into XML
     */
	@Override
	public String encode(Object metadata) throws JAXBException {
		// Only MNode values can be encoded; any other object causes a ClassCastException.
		return theMetadataFactory.encodeAsXML((MNode)metadata);
	}
	
    /**
     * Turn XML into interal metadata structures
     */
	@Override
	public Object decode(String xml) throws JAXBException {
		// Returns whatever the factory decodes, typed as Object to fit the MetadataCodec
		// interface.
		return theMetadataFactory.decodeFromXML(xml);
	}

}
