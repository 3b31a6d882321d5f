/*
 * Reads a log level from XML as trimmed, converted text and passes it through
 * DiffusionLogLevel.parse. It returns the text itself, not the parsed result, and marshalling
 * writes the string back unchanged.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.logs.DiffusionLogLevel;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LogLevelXmlAdapter extends XmlAdapter<String, String> {

	@Override
	public String unmarshal(String s) throws Exception {
        String logLevel=DataTypeConverterSingleton.get().getStringValue(s.trim());
        DiffusionLogLevel.parse(logLevel); // Validates the log level
		return logLevel;
	}

	@Override
	public String marshal(String s) throws Exception {
        return s;
	}

}
