/*
 * Loads the Env properties file, which isRequired reports as not required, and turns its
 * name/value entries into a lookup map. It then rewrites strings by replacing each {name} with the
 * mapped value. postLoad must run after the file is parsed; until then resolveValue returns its
 * input unchanged. DataTypeConverter keeps one instance and passes non-empty property strings
 * through resolveValue.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;
import com.dortaria.diffusion.xmlproperties.env.Env;
import com.dortaria.diffusion.xmlproperties.env.Property;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the XML Env file; its properties are used to resolve variables in other property values.
 */
final class XmlEnvProperties extends XmlBaseProperties {
    private static final Logger LOG = LoggerFactory.getLogger(XmlEnvProperties.class);

    private static final String OPEN_DELIMITER = "{";
    private static final String CLOSE_DELIMITER = "}";

    /**
     * Maps each variable name to its value; built by postLoad and null before that, which
     * resolveValue treats as nothing to substitute.
     */
    private HashMap<String, String> thePropertiesMap;


    @Override
    public String getJAXBPackageName() {
        return "com.dortaria.diffusion.xmlproperties.env";
    }

    @Override
    public String getPropertiesFileName() {
        return "Env.xml";
    }

    @Override
    public String getPropertiesName() {
        return "Env";
    }

    @Override
    public String getXSDName() {
        return "Env.xsd";
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    /**
     * Rebuilds the map from scratch on each call; if two entries share a name, the later one in
     * the list wins because put overwrites.
     */
    @Override
    public void postLoad() {
        thePropertiesMap = new HashMap<String, String>() ;
        List<Property> properties = ((Env)getProperties()).getProperties();
        for(Property p : properties) {
            thePropertiesMap.put(p.getName(), p.getValue());
        }
    }

    /**
     * Attempts to replace the variable names (denoted by { and }).
     *
     * @param unresolved value to be searched
     * @return original or resolved value
     */
    public String resolveValue(String unresolved) {

        if(thePropertiesMap==null || thePropertiesMap.isEmpty()) {
            return unresolved;
        }

        int startPos = unresolved.indexOf(OPEN_DELIMITER);
        if(startPos==-1) {
            return unresolved;
        }

        // Uses the first close brace anywhere in the string, so for "a}{x}" endPos is 1, before
        // startPos 2, and the text comes back untouched.
        int endPos = unresolved.indexOf(CLOSE_DELIMITER);
        if((endPos==-1) || (endPos<startPos)) {
            return unresolved;
        }

        // Trimmed so that "{ host }" and "{host}" look up the same key.
        String envPropertyName = unresolved.substring(startPos+1, endPos).trim();
        String envPropertyValue = "";
        if(!envPropertyName.isEmpty()) {
            envPropertyValue = thePropertiesMap.get(envPropertyName);
            StringBuilder builder = new StringBuilder(unresolved);
            builder.replace(startPos, endPos+1, envPropertyValue);
            return resolveValue(builder.toString());
        } else {
            // A blank name such as "{}" or "{ }" is logged as a syntax error, and the method then
            // returns null instead of the input.
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("XMLPROPERTIES_ENV_SYNTAX_ERROR"), unresolved);
            }
        }
        return null;
    }


}
