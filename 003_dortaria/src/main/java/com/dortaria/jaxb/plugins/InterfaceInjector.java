/*
 * XJC plugin that, once enabled by its command-line option, makes generated classes declare an
 * interface named in schema appinfo. XJC calls getCustomizationURIs and isCustomizationTagName so
 * it accepts the implements element in the plugin namespace. After the outline is built, XJC calls
 * run. run visits each generated class, takes the interface's simple name from the element text
 * and its package from the package attribute, and adds an implements clause.
 */
package com.dortaria.jaxb.plugins;

import com.sun.codemodel.JClassAlreadyExistsException;
import com.sun.codemodel.JCodeModel;
import com.sun.codemodel.JPackage;
import com.sun.tools.xjc.Options;
import com.sun.tools.xjc.Plugin;
import com.sun.tools.xjc.model.CPluginCustomization;
import com.sun.tools.xjc.outline.ClassOutline;
import com.sun.tools.xjc.outline.Outline;
import com.sun.tools.xjc.util.DOMUtils;

import java.util.Collections;
import java.util.List;

import org.xml.sax.ErrorHandler;

/**
 * This plugin allows an interface to be injected:
 *
 * <code><pre>
 * {@code
 * package foo
 *
 * public class Config implements ConfigBean {
 *
 * }
 * }
 * </pre></code>
 *
 * Using the following in any schema passed to XJC:
 *
 * <code><pre>
 * {@code
 * <xs:element name="configuration">
 *     <xs:annotation>
 *         <xs:appinfo>
 *             <implements xmlns="http://www.dortaria.com/xjc-plugins/implements"
 *                   package="foo">ConfigBean</implements>
 *         </xs:appinfo>
 *     </xs:annotation>
 *     <xs:complexType>
 *         <xs:sequence>
 *             ...
 *         </xs:sequence>
 *     </xs:complexType>
 * </xs:element>
 * }
 * </pre></code>
 */
public class InterfaceInjector extends Plugin {

    /**
     * XJC matches this against its arguments without the leading dash, so users pass
     * -Xinterface-injector, as getUsage also prints.
     */
    private static final String OPTION_NAME = "Xinterface-injector";
    private static final String NAMESPACE = "http://www.dortaria.com/xjc-plugins/implements";
    private static final String INTERFACE_TAG = "implements";

    @Override
    public String getOptionName() {
        return OPTION_NAME;
    }

    @Override
    public String getUsage() {
        return "  -" + OPTION_NAME + "    : enable the implementation of interfaces";
    }

    @Override
    public List<String> getCustomizationURIs() {
        return Collections.singletonList(NAMESPACE);
    }

    @Override
    public boolean run(Outline outline, Options opt, ErrorHandler errorHandler) {
        for (ClassOutline classOutline : outline.getClasses()) {

            // find matches on both namespace and local name and returns null for classes without
            // the customization, which are left unchanged.
            final CPluginCustomization customization = classOutline.target
                .getCustomizations().find(NAMESPACE, INTERFACE_TAG);
            // Acknowledging the customization stops XJC from reporting it as unused.
            if (customization != null) {
                // inject interface
                customization.markAsAcknowledged();
                final String interfaceName = DOMUtils.getElementText(customization.element);

                // A fresh code model for each class means _interface never finds an earlier
                // declaration, so the same interface can be attached to many classes without
                // JClassAlreadyExistsException. The interface made here is only a type reference
                // and is never generated, because this model is not the one XJC writes out.
                final JCodeModel jc = new JCodeModel();
                final JPackage jp = jc._package(customization.element.getAttribute("package"));
                try {
                    classOutline.implClass._implements(jp._interface(interfaceName));
                } catch (JClassAlreadyExistsException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Returning true lets XJC continue; the only failure path is the unchecked exception
        // above.
        return true;
    }

    @Override
    public boolean isCustomizationTagName(String nsUri, String localName) {
        return NAMESPACE.equals(nsUri) && INTERFACE_TAG.equals(localName);
    }
}
