/*
 * Builds JMX metadata for a management interface from its annotations. StandardMBean calls the
 * protected getDescription, getImpact and getParameterName hooks while it assembles its MBeanInfo.
 * Each override finds the matching interface method by reflection, through findOperation or
 * findMethod, and returns the annotation's value. When no method or annotation is found, it falls
 * back to the superclass default. The only state is the interface class kept at construction.
 */
package com.dortaria.diffusion.management;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.management.JMX;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.StandardMBean;

/**
 * A {@link StandardMBean} (or MXBean, if the interface is one) that takes
 * its descriptions, parameter names and operation impacts from the
 * {@link Description}, {@link PName} and {@link Impact} annotations of its
 * management interface.
 */
public final class AnnotatedStandardMBean extends StandardMBean {

    /**
     * The annotations are read from this interface's methods, not from the implementation object.
     */
    private final Class<?> theInterface;

    /**
     * Constructor.
     *
     * @param implementation the MBean implementation
     * @param mBeanInterface the management interface it implements
     */
    public <T> AnnotatedStandardMBean(T implementation, Class<T> mBeanInterface) {
        // The third argument makes the bean an MXBean exactly when the interface is one, so the
        // attribute and operation types follow the interface's kind.
        super(implementation, mBeanInterface, JMX.isMXBeanInterface(mBeanInterface));
        theInterface = mBeanInterface;
    }

    @Override
    protected String getDescription(MBeanInfo info) {
        final Description description = theInterface.getAnnotation(Description.class);
        return description == null ? super.getDescription(info) : description.value();
    }

    @Override
    protected String getDescription(MBeanAttributeInfo info) {
        final String name = info.getName();
        // Attribute names carry no accessor prefix, so for attribute Count the code tries
        // getCount, then isCount, then setCount. A getter's Description therefore wins over a
        // setter's.
        for (String prefix : new String[] {"get", "is"}) {
            final Method getter = findMethod(prefix + name, 0);
            if (getter != null && getter.isAnnotationPresent(Description.class)) {
                return getter.getAnnotation(Description.class).value();
            }
        }
        final Method setter = findMethod("set" + name, 1);
        if (setter != null && setter.isAnnotationPresent(Description.class)) {
            return setter.getAnnotation(Description.class).value();
        }
        return super.getDescription(info);
    }

    @Override
    protected String getDescription(MBeanOperationInfo info) {
        final Method method = findOperation(info);
        if (method != null && method.isAnnotationPresent(Description.class)) {
            return method.getAnnotation(Description.class).value();
        }
        return super.getDescription(info);
    }

    @Override
    protected int getImpact(MBeanOperationInfo info) {
        final Method method = findOperation(info);
        if (method != null && method.isAnnotationPresent(Impact.class)) {
            return method.getAnnotation(Impact.class).value();
        }
        return super.getImpact(info);
    }

    @Override
    protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
        final PName name = parameterAnnotation(op, sequence, PName.class);
        return name == null ? super.getParameterName(op, param, sequence) : name.value();
    }

    @Override
    protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
        final Description description = parameterAnnotation(op, sequence, Description.class);
        return description == null ? super.getDescription(op, param, sequence) : description.value();
    }

    private <A extends Annotation> A parameterAnnotation(MBeanOperationInfo op, int sequence, Class<A> type) {
        final Method method = findOperation(op);
        if (method == null) {
            return null;
        }
        // The sequence StandardMBean passes is the parameter's position in the signature, which
        // indexes the per-parameter annotation arrays. The first annotation of the requested type
        // is returned.
        for (Annotation annotation : method.getParameterAnnotations()[sequence]) {
            if (type.isInstance(annotation)) {
                return type.cast(annotation);
            }
        }
        return null;
    }

    private Method findOperation(MBeanOperationInfo info) {
        final MBeanParameterInfo[] signature = info.getSignature();
        Method sameCount = null;
        // A match on name, parameter count and parameter class names returns at once. Otherwise
        // the last method seen with the same name and count is returned. When several overloads
        // share a count, the choice follows the order getMethods yields.
        for (Method method : theInterface.getMethods()) {
            if (method.getName().equals(info.getName()) && method.getParameterCount() == signature.length) {
                if (sameTypes(method.getParameterTypes(), signature)) {
                    return method;
                }
                // MXBean signatures name open types, so fall back to the name and count
                sameCount = method;
            }
        }
        return sameCount;
    }

    private static boolean sameTypes(Class<?>[] types, MBeanParameterInfo[] signature) {
        for (int i = 0; i < types.length; i++) {
            // Types are compared as strings in Class.getName form, so an int[] parameter must
            // appear in the signature as [I.
            if (!types[i].getName().equals(signature[i].getType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first method with this name and count: 0 parameters for a getter, 1 for a
     * setter.
     */
    private Method findMethod(String name, int parameterCount) {
        for (Method method : theInterface.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        return null;
    }
}
