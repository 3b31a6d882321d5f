package com.dortaria.diffusion.utils.chain;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import net.jcip.annotations.ThreadSafe;

import org.apache.tapestry5.plastic.ClassInstantiator;
import org.apache.tapestry5.plastic.ComputedValue;
import org.apache.tapestry5.plastic.Condition;
import org.apache.tapestry5.plastic.InstanceContext;
import org.apache.tapestry5.plastic.InstructionBuilder;
import org.apache.tapestry5.plastic.InstructionBuilderCallback;
import org.apache.tapestry5.plastic.MethodDescription;
import org.apache.tapestry5.plastic.PlasticClass;
import org.apache.tapestry5.plastic.PlasticClassTransformer;
import org.apache.tapestry5.plastic.PlasticField;
import org.apache.tapestry5.plastic.PlasticManager;
import org.apache.tapestry5.plastic.PlasticMethod;
import org.apache.tapestry5.plastic.WhenCallback;

/**
 * A chain of responsibility can be used where a delegate can either handle a
 * request or pass a request to its successor in the chain if it cannot handle
 * the request.
 *
 * @param <T> The type of things in the chain.
 */
@ThreadSafe
public final class ChainBuilder<T> {
    private final ClassInstantiator<T> instantiator;
    private final Class<T> chainInterface;

    /**
     * Factory method.
     *
     * @param <T> the type of thing in the chain.
     * @param chainInterface the chain interface.
     * @param plasticManager the {@link PlasticManager}.
     * @return a new builder instance.
     */
    public static <T> ChainBuilder<T> create(
            final Class<T> chainInterface, PlasticManager plasticManager) {

        // Create instantiator
        final ClassInstantiator<T> instantiator =
            plasticManager.createClass(AbstractChain.class, new PlasticClassTransformer() {
                @Override
                public void transform(PlasticClass plasticClass) {
                    // The generated class extends AbstractChain and implements the chain
                    // interface, so one instance is one link.
                    plasticClass.introduceInterface(chainInterface);

                    // The field names must be "_delegate" and "_next". introduceGetter uses each
                    // field name as a method name, and those getters implement AbstractChain's
                    // abstract methods.
                    PlasticField delegateField =
                        plasticClass.introduceField(chainInterface, "_delegate");
                    PlasticField nextField =
                        plasticClass.introduceField(Object.class, "_next");

                    introduceGetter(plasticClass, delegateField);
                    introduceGetter(plasticClass, nextField);

                    // Inject the delegate
                    delegateField.injectFromInstanceContext();
                    // Inject the next chain component
                    nextField.injectComputed(new ComputedValue<T>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public T get(InstanceContext context) {
                            try {
                                // The key Object.class is supplied only when chain() gives the
                                // link a successor. The last link has no value under that key, and
                                // the lookup's IllegalArgumentException becomes a null next.
                                return (T) context.get(Object.class);
                            }
                            catch (IllegalArgumentException e) {
                                return null;
                            }
                        }
                    });

                    Generator<T> generator = new Generator<T>(chainInterface, delegateField, nextField);

                    // Delegate all methods to the delegate, and chain if
                    // required
                    for (Method method : chainInterface.getMethods()) {
                        // getMethods includes inherited interface methods, so each of them is also
                        // implemented to delegate or chain.
                        PlasticMethod plasticMethod = plasticClass.introduceMethod(method);
                        generator.implementMethod(method, plasticMethod);
                    }
                }
            });

        return new ChainBuilder<T>(chainInterface, instantiator);
    }

    // Generates
    // protected Object _delegate() { return delegate; }
    private static void introduceGetter(PlasticClass plasticClass, final PlasticField field) {
        // This builds a protected, no-argument method returning Object, named after the field. Its
        // signature must match AbstractChain's abstract getters.
        plasticClass.introduceMethod(
            new MethodDescription(Modifier.PROTECTED, Object.class.getName(), field.getName(), null, null, null),
            new InstructionBuilderCallback() {
                @Override
                public void doBuild(InstructionBuilder builder) {
                    builder
                        .loadThis()
                        .getField(field)
                        .returnResult();
                }
            });
    }

    private ChainBuilder(Class<T> chainInterface, ClassInstantiator<T> instantiator) {
        this.instantiator = instantiator;
        this.chainInterface = chainInterface;
    }

    /**
     * Create a chain of responsibility.
     *
     * <pre>{@code ChainBuilder<MyObject> builder = ...
     * MyObject myObject = builder.chain(
     *   new MyObject() { ... },
     *   new MyObject() { ... },
     *   new MyObject() { ... });
     * }</pre>
     *
     * @param delegates the list of delegates to form to the chain with.
     * @return the head of the chain.
     */
    public T chain(List<? extends T> delegates) {
        // The list is walked from the end so each link is built with its already-built successor.
        // For [a, b, c], c is built with no next, then b with c, then a with b, and a is returned
        // as the head.
        ListIterator<? extends T> iterator = delegates.listIterator(delegates.size());
        // An empty list is rejected. A null element throws before the chain is returned.
        if (!iterator.hasPrevious()) {
            throw new IllegalArgumentException("Chain must have at least one delegate");
        }
        T head = null;
        while (iterator.hasPrevious()) {
            T delegate = iterator.previous();
            if (delegate == null) {
                throw new NullPointerException("Null delegate");
            }
            if (head != null) {
                // The successor is stored under Object.class, the same key the computed injection
                // of _next looks up.
                head = instantiator.with(chainInterface, delegate).with(Object.class, head).newInstance();
            }
            else {
                head = instantiator.with(chainInterface, delegate).newInstance();
            }
        }
        return head;
    }

    /**
     * Create a chain of responsibility.
     * <pre>{@code ChainBuilder<MyObject> builder = ...
     * MyObject myObject = builder.chain(
     *   new MyObject() { ... },
     *   new MyObject() { ... },
     *   new MyObject() { ... });
     * }</pre>
     *
     * @param delegates the list of delegates to form to the chain with.
     * @return the head of the chain.
     */
    @SuppressWarnings("unchecked")
    public T chain(T... delegates) {
        return chain(Arrays.asList(delegates));
    }

    /**
     * Used internally to generate bytecode to call a chained delegate or skip
     * chaining if appropriate.
     */
    private static class Generator<T> {
        private final Class<T> chainInterface;
        private final PlasticField delegateField;
        private final PlasticField nextField;

        /**
         * Constructor.
         *
         * @param chainInterface the interface provided by chain members.
         * @param delegateField the field containing the chain delegate.
         * @param nextField the field containing the next chain member.
         */
        public Generator(Class<T> chainInterface, PlasticField delegateField, PlasticField nextField) {
            this.chainInterface = chainInterface;
            this.delegateField = delegateField;
            this.nextField = nextField;
        }

        /**
         * Implement the supplied method.
         *
         * @param interfaceMethod the interface method being implemented
         * @param plasticMethod the method to implement
         */
        public void implementMethod(Method interfaceMethod, PlasticMethod plasticMethod) {
            // -1 means no parameter is annotated @ExplicitChain, which selects implicit chaining.
            int chainParameter = -1;
            Annotation[][] parameterAnnotations = interfaceMethod.getParameterAnnotations();
            Class<?>[] parameterTypes = interfaceMethod.getParameterTypes();
            for (int i = 0; i < parameterAnnotations.length; i++) {
                Annotation[] annotations = parameterAnnotations[i];
                for (Annotation annotation : annotations) {
                    if (annotation.annotationType().equals(ExplicitChain.class)) {
                        // At most one parameter may be annotated. Its declared type must equal the
                        // chain interface exactly; a subtype or supertype is rejected.
                        if (chainParameter != -1) {
                            throw new IllegalArgumentException(
                                interfaceMethod + " has more than one " +
                                    "parameter annotated " + ExplicitChain.class.getSimpleName());
                        }
                        else if (!parameterTypes[i].equals(chainInterface)) {
                            throw new IllegalArgumentException(
                                interfaceMethod + " has parameter annotated " + ExplicitChain.class.getSimpleName() +
                                    " that does not implement " + chainInterface.getName());
                        }
                        else {
                            chainParameter = i;
                        }
                    }
                }
            }

            plasticMethod.changeImplementation((chainParameter != -1)
                ? explicitChain(interfaceMethod, chainParameter)
                : implicitChain(interfaceMethod));
        }

        /**
         * @param m the method to chain.
         * @param chainParameter the index of the parameter that should be
         *        supplied the chain
         * @return an implementation for the supplied method.
         */
        private InstructionBuilderCallback explicitChain(final Method m, final int chainParameter) {
            return new InstructionBuilderCallback() {
                @Override
                public void doBuild(InstructionBuilder builder) {
                    // With explicit chaining the delegate is called once. The next link (null at
                    // the end of the chain) replaces the caller's argument at the annotated
                    // position. Whatever the delegate returns is returned, with no automatic
                    // fallthrough.
                    builder
                        .loadThis()
                        .getField(delegateField);

                    // The caller's own value for the annotated parameter is never passed on.
                    for (int i = 0; i < m.getParameterTypes().length; i++) {
                        if (i == chainParameter) {
                            builder
                                .loadThis()
                                .getField(nextField);
                        }
                        else {
                            builder.loadArgument(i);
                        }
                    }

                    builder
                        .invoke(m)
                        .returnResult();
                }
            };
        }

        /**
         * @param m the method to chain.
         * @return Prepare to chain, i.e. implement if at end of chain, or
         * delegates to the next chained component.
         */
        private InstructionBuilderCallback implicitChain(final Method m) {
            return new ImplicitChainBuilder(m);
        }

        private final class ImplicitChainBuilder implements InstructionBuilderCallback {

            private final Method m;

            private ImplicitChainBuilder(Method m) {
                this.m = m;
            }

            @Override
            public void doBuild(InstructionBuilder builder) {

                // With implicit chaining the delegate is always called first, with the caller's
                // arguments unchanged.
                builder
                    .loadThis()
                    .getField(delegateField)
                    .loadArguments()
                    .invoke(m);

                Class<?> returnType = m.getReturnType();
                // For void methods every link runs in order, and no delegate can stop the chain.
                if (returnType == void.class) {
                    // No return type
                    chainIfNotNull(builder);
                }
                else {
                    // A long or double takes two operand-stack slots, so it needs the wide forms
                    // of dup and pop.
                    boolean wide = (returnType == long.class) || (returnType == double.class);
                    if (wide) {
                        builder
                            .dupeWide();
                    }
                    else {
                        // The copy is kept for returning, because the test below consumes one
                        // copy.
                        builder
                            .dupe();
                    }

                    // Is this a non-null value (or not a zero/false value for
                    // primitive types)?

                    // Convert zero values of other primitive types
                    if (returnType == float.class) {
                        builder
                            .loadConstant(0f)
                            .compareSpecial("float");
                    }
                    else if (returnType == long.class) {
                        builder
                            .loadConstant(0l)
                            .compareSpecial("long");
                    }
                    else if (returnType == double.class) {
                        builder
                            .loadConstant(0d)
                            .compareSpecial("double");
                    }

                    // Reference results pass to the next link only when null. Primitive results
                    // pass on only when zero or false.
                    Condition condition = returnType.isPrimitive()
                        ? Condition.NON_ZERO
                        : Condition.NON_NULL;
                    builder.when(condition, new WhenCallback() {

                        @Override
                        public void ifTrue(InstructionBuilder builder) {
                            // Return this non-null or non-zero value
                            builder
                                .returnResult();
                        }

                        @Override
                        public void ifFalse(InstructionBuilder builder) {
                            // Clean stack from zero or null value
                            if (wide) {
                                // Discards the kept copy of the null or zero result before trying
                                // the next link.
                                builder.popWide();
                            }
                            else {
                                builder.pop();
                            }

                            // Value is null or zero... try the next chained
                            // component
                            chainIfNotNull(builder);
                        }
                    });
                }
            }

            /**
             * The next field is duplicated: one copy is consumed by the null test, and the other
             * is the receiver for the call.
             */
            private void chainIfNotNull(InstructionBuilder builder) {
                // Invoke the method on the next component if there is one,
                // otherwise return the default value
                builder
                    .loadThis()
                    .getField(nextField)
                    .dupe()
                    .when(Condition.NON_NULL, new WhenCallback() {
                        @Override
                        public void ifTrue(InstructionBuilder builder) {
                            // The next link's result is returned directly. That link applies the
                            // same null or zero rule to the links after it.
                            builder.loadArguments();
                            builder.invoke(m);
                            builder.returnResult();
                        }

                        @Override
                        public void ifFalse(InstructionBuilder builder) {
                            // At the end of the chain the result is null, zero or false, matching
                            // the return type, or a plain return for void.
                            builder.returnDefaultValue();
                        }
                    });
            }
        }

    }

    /**
     * Apply to the parameter of a chain interface method that should be
     * supplied the next chain component, so that the delegate chains
     * explicitly.
     */
    @Documented
    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ExplicitChain {
    }
}
