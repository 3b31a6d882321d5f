/*
 * Converts trimmed XML text to a port number and rejects anything outside 1 to 65535 inclusive
 * with PropertyException, so port 0 is refused; marshalling writes plain decimal.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PortXmlAdapter  extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String value) throws PropertyException {
        int port = DataTypeConverterSingleton.get().getIntValue(value.trim());

        if (port < 1 || port > 65535) {
            throw new PropertyException("Invalid port range ");
        }
        return port;
    }

    @Override
    public String marshal(Integer value) {
        return value.toString();
    }
}
