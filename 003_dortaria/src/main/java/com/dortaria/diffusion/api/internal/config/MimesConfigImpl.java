package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MimeConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the configuration for the mime type mappings
 *
 */
public class MimesConfigImpl extends ConfigImpl implements MimesConfig {

	/** The log file for this class. */
	private static final Logger LOG = LoggerFactory.getLogger(MimesConfigImpl.class);

	/** The mime configuration */
	private final Map<String, MimeConfig> theMimes;


	/**
	 * Construct an empty map of mime types
	 */
	public MimesConfigImpl() {
		// LinkedHashMap keeps insertion order, so getMimes lists mappings in the order they were
		// added.
		theMimes = new LinkedHashMap<String, MimeConfig>();
	}


	@Override
	public void setLocked(boolean lock) {
		// Locking cascades to every mapping. The cast holds because addMime only ever inserts
		// MimeConfigImpl instances.
		super.setLocked(lock);
		for (MimeConfig mimeConfig : theMimes.values()) {
			((MimeConfigImpl) mimeConfig).setLocked(lock);
		}
	}



	@Override
	public List<MimeConfig> getMimes() {
		return new ArrayList<MimeConfig>(theMimes.values());
	}


	@Override
	public MimeConfig getMime(String extension) {
		return theMimes.get(extension);
	}


	@Override
	public MimeConfig addMime(String extension, String mimeType)
			throws ConfigException {
		failIfLocked();
		// Check that the extension is acceptable.
		if (extension == null) {
			throw new ConfigException("Null extension for mime");
		}
		if (mimeType == null) {
			throw new ConfigException("Null type for mime");
		}

		// A duplicate extension is not an error. The old mapping is logged as a warning and then
		// replaced. Extensions are not trimmed, so "txt" and " txt" are different keys.
		MimeConfig mime = theMimes.get(extension);
		if (mime != null) {
			if (LOG.isWarnEnabled()) {
				LOG.warn(I18nUtils.getText("API_CONFIG_MIME_EXTENSION_ALREADY_MAPPED"), extension, mime.getType(), mimeType);
			}
		}
		mime = new MimeConfigImpl(this, extension, mimeType);
		theMimes.put(extension, mime);
		return mime;
	}


	/**
	 * Delete all of the mime type definitions.
	 *
	 */
	public void clear() {
		theMimes.clear();
	}
}
