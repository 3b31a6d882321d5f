/*
 * Gives each component that asks for an SLF4J Logger one named after the class it is injected
 * into.
 */
package com.dortaria.diffusion.picocontainer;

import java.lang.reflect.Type;

import org.picocontainer.PicoContainer;
import org.picocontainer.injectors.FactoryInjector;
import org.picocontainer.injectors.InjectInto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLF4JPicoInjector extends FactoryInjector<Logger> {

    @Override
    public Logger getComponentInstance(PicoContainer container, Type into) {
        // The cast assumes the container passes an InjectInto as the target type.
        Class<?> injecteeClass = ((InjectInto) into).getIntoClass();
        return LoggerFactory.getLogger(injecteeClass);
    }
}
