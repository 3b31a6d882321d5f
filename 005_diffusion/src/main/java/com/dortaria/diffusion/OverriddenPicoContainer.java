package com.dortaria.diffusion;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.NameBinding;
import org.picocontainer.Parameter;
import org.picocontainer.PicoContainer;
import org.picocontainer.PicoVisitor;
import org.picocontainer.lifecycle.LifecycleState;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class is a {@link MutablePicoContainer} that wraps the Diffusion container.  Since the method that adds
 * components has the form below, we can modify (hence: override) the components being added:
 * <p><code>
 *     container.addComponent(&lt;component key&gt;, &lt;component implementation&gt;);
 * </p></code>
 * <br/>
 * If the implementation of a component is in the override map, the class name in that map is added instead.
 * <br/>
 * Because {@link MutablePicoContainer} has a fluent interface, all methods need to be overridden.
 *
 *
 */
public class OverriddenPicoContainer implements MutablePicoContainer {

    /**
     * The real container.
     */
    private final MutablePicoContainer delegate;

    /**
     * Override map.  If a component is added to the container and it's implementation is in this map, the class in
     * the map is added instead.
     */
    private final Map<Class<?>, Class<?>> overrides;

    /**
     * The overrides map is held by reference, not copied, so later changes to it affect later
     * additions and child containers too.
     */
    public OverriddenPicoContainer(MutablePicoContainer delegate, Map<Class<?>, Class<?>> overrides) {
        this.delegate = delegate;
        this.overrides = overrides;
    }

    @Override
    public MutablePicoContainer addComponent(Object key, Object implOrInstance, Parameter... parameters) {
        // A Class found in overrides is swapped for its mapped value. For example, overriding
        // A.class with B.class registers B under the caller's key.
        Object replacement = checkForOverride(implOrInstance);

        // Note: if the replacement is null, the component is not added at all.
        if (replacement != null) {
            // The caller's key is kept, so lookups by that key find the replacement.
            delegate.addComponent(key, replacement, parameters);
        }
        // Returns this wrapper rather than the delegate's result, so chained addComponent calls
        // still go through the override check.
        return this;
    }

    @Override
    public MutablePicoContainer addComponent(Object implOrInstance) {
        Object replacement = checkForOverride(implOrInstance);

        // Same rule as the keyed form: a null implementation, or a class mapped to null, is
        // skipped silently.
        if (replacement != null) {
            delegate.addComponent(replacement);
        }
        return this;
    }

    /**
     * Method performs the override if required.
     * <br/>
     * Only {@link Class} implementations are overridden; instances are returned unchanged.
     * @param obj implementation or instance of a component being added to the container
     * @return implementation we should use
     */
    private Object checkForOverride(Object obj) {
        // Instances are never replaced; only Class objects are looked up in overrides.
        if (obj instanceof Class<?> clazz) {
            // containsKey is used rather than a null check on get, so a class mapped to null
            // yields null and the callers drop that component.
            if (overrides.containsKey(clazz)) {
                return overrides.get(clazz);
            }
        }
        return obj;
    }

    @Override
    public MutablePicoContainer addConfig(String name, Object val) {
        // Fluent methods return this wrapper, not the delegate's return value, so chained calls
        // stay wrapped.
        delegate.addConfig(name, val);
        return this;
    }

    @Override
    public MutablePicoContainer addAdapter(ComponentAdapter<?> componentAdapter) {
        // Adapters go straight to the delegate with no override check.
        delegate.addAdapter(componentAdapter);
        return this;
    }

    @Override
    public <T> ComponentAdapter<T> removeComponent(Object componentKey) {
        return delegate.removeComponent(componentKey);
    }

    @Override
    public <T> ComponentAdapter<T> removeComponentByInstance(T componentInstance) {
        return delegate.removeComponentByInstance(componentInstance);
    }

    @Override
    public MutablePicoContainer makeChildContainer() {
        // The child is wrapped with the same overrides map, so components added to a child are
        // overridden as well.
        return new OverriddenPicoContainer(delegate.makeChildContainer(), overrides);
    }

    @Override
    public MutablePicoContainer addChildContainer(PicoContainer picoContainer) {
        delegate.addChildContainer(picoContainer);
        return this;
    }

    @Override
    public boolean removeChildContainer(PicoContainer picoContainer) {
        return delegate.removeChildContainer(picoContainer);
    }

    @Override
    public MutablePicoContainer change(Properties... properties) {
        delegate.change(properties);
        return this;
    }

    @Override
    public MutablePicoContainer as(Properties... properties) {
        delegate.as(properties);
        return this;
    }

    @Override
    public void setName(String name) {
        delegate.setName(name);
    }

    @Override
    public void setLifecycleState(LifecycleState lifecycleState) {
        delegate.setLifecycleState(lifecycleState);
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public LifecycleState getLifecycleState() {
        return delegate.getLifecycleState();
    }

    @Override
    public Object getComponent(Object componentKeyOrType) {
        // Lookups are plain delegation; overrides act only when components are added.
        return delegate.getComponent(componentKeyOrType);
    }

    @Override
    public Object getComponent(Object componentKeyOrType, Type into) {
        return delegate.getComponent(componentKeyOrType, into);
    }

    @Override
    public <T> T getComponent(Class<T> componentType) {
        return delegate.getComponent(componentType);
    }

    @Override
    public <T> T getComponent(Class<T> componentType, Class<? extends Annotation> binding) {
        return delegate.getComponent(componentType, binding);
    }

    @Override
    public List<Object> getComponents() {
        return delegate.getComponents();
    }

    @Override
    public PicoContainer getParent() {
        return delegate.getParent();
    }

    @Override
    public ComponentAdapter<?> getComponentAdapter(Object componentKey) {
        return delegate.getComponentAdapter(componentKey);
    }

    @Override
    public <T> ComponentAdapter<T> getComponentAdapter(Class<T> aClass, NameBinding nameBinding) {
        return delegate.getComponentAdapter(aClass, nameBinding);
    }

    @Override
    public <T> ComponentAdapter<T> getComponentAdapter(Class<T> componentType, Class<? extends Annotation> binding) {
        return delegate.getComponentAdapter(componentType, binding);
    }

    @Override
    public Collection<ComponentAdapter<?>> getComponentAdapters() {
        return delegate.getComponentAdapters();
    }

    @Override
    public <T> List<ComponentAdapter<T>> getComponentAdapters(Class<T> componentType) {
        return delegate.getComponentAdapters(componentType);
    }

    @Override
    public <T> List<ComponentAdapter<T>> getComponentAdapters(Class<T> componentType, Class<? extends Annotation> binding) {
        return delegate.getComponentAdapters(componentType, binding);
    }

    @Override
    public <T> List<T> getComponents(Class<T> componentType) {
        return delegate.getComponents(componentType);
    }

    @Override
    public void accept(PicoVisitor picoVisitor) {
        delegate.accept(picoVisitor);
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public void dispose() {
        delegate.dispose();
    }

}
