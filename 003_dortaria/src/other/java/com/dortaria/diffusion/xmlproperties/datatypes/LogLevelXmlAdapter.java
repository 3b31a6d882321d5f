/*
 * Resolves the trimmed text and keeps it as a String; DiffusionLogLevel.parse is called only for
 * its checks and its result is discarded, so anything it throws aborts unmarshalling.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.logs.DiffusionLogLevel;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LogLevelXmlAdapter extends XmlAdapter<String, String> {

    @Override
    public String unmarshal(String value) throws Exception {
        String stringValue = DataTypeConverter.INSTANCE.getStringValue(value.trim());
        DiffusionLogLevel.parse(stringValue);
        return stringValue;
    }

    @Override
    public String marshal(String value) throws Exception {
        return value;
    }
}
