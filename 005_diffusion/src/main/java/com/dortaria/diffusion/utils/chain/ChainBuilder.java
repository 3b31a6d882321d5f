package com.dortaria.diffusion.utils.chain;

import com.dortaria.diffusion.collections.ImmutableSet;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

import org.apache.tapestry5.internal.plastic.NoopDelegate;
import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.apache.tapestry5.plastic.ClassInstantiator;
import org.apache.tapestry5.plastic.ComputedValue;
import org.apache.tapestry5.plastic.Condition;
import org.apache.tapestry5.plastic.InstanceContext;
import org.apache.tapestry5.plastic.InstructionBuilder;
import org.apache.tapestry5.plastic.InstructionBuilderCallback;
import org.apache.tapestry5.plastic.MethodDescription;
import org.apache.tapestry5.plastic.PlasticClass;
import org.apache.tapestry5.plastic.PlasticClassTransformation;
import org.apache.tapestry5.plastic.PlasticClassTransformer;
import org.apache.tapestry5.plastic.PlasticField;
import org.apache.tapestry5.plastic.PlasticMethod;
import org.apache.tapestry5.plastic.TransformationOption;
import org.apache.tapestry5.plastic.WhenCallback;

/**
 * Removes the boilerplate code required to chain a list of objects
 * that implement a particular interface, so that an operation on one
 * cascades to the next object in the chain.
 * 
 *
 */
@ThreadSafe
public final class ChainBuilder<T> {

    /**
     * An annotation to denote an explicitly chained parameter. If a parameter
     * is denoted with this annotation then a call to the method passes the
     * next link in the chain to the delegate in place of that parameter,
     * instead of chaining the call implicitly.
     */
    @Documented
    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface ExplicitChain {
        
    }

    /**
     * Provides a chain builder that can create a chain of classes that
     * implement a particular interface and glue them together.
     * @param chainInterface the interface that the classes implement to be
     * chained.
     * @param plasticClassPool the plastic class pool.
     * @return a chain builder that can create a chain of classes that 
     * implement a particular interface and glue them together.
     */
    public static <T> ChainBuilder<T> create(final Class<T> chainInterface,
                                             PlasticClassPool plasticClassPool) {
        // Construct a plastic class to provide the required chain methods.
        // This transformer handles the generated class code.
        final PlasticClassTransformer transformer = new PlasticClassTransformer() {

            @Override
            public void transform(PlasticClass pc) {
                // The generated class extends AbstractChain, the base named in createClass, and
                // also implements the chained interface.
                pc.introduceInterface(chainInterface);

                // These hold a reference to the delegate object, the one
                // receiving a message, and to the next link in the chain.
                final PlasticField delegateField = pc.introduceField(chainInterface, "_delegate");
                // This field is typed Object and is injected under Object.class. chain() supplies
                // the following link under that same key.
                final PlasticField nextField = pc.introduceField(Object.class, "_next");
                // The getters override AbstractChain's abstract _delegate() and _next(), which is
                // why the field names carry the underscore.
                introduceGetter(pc, delegateField);
                introduceGetter(pc, nextField);
                // The delegate is found by field type, so chain() must register it under
                // chainInterface.
                delegateField.injectFromInstanceContext();
                // The last link has no Object.class value. The lookup throws, and the field
                // becomes null, which is what stops chainIfNotNull.
                nextField.injectComputed(new ComputedValue<T>() {
                    public T get(InstanceContext context) {
                        try {
                            return (T) context.get(Object.class);
                        }
                        catch (IllegalArgumentException e) {
                            // There won't be one of this type for the final object in the chain
                            return null;
                        }
                    }
                });

                // Implement the interface
                final Generator<T> generator = new Generator<T>(chainInterface,
                                                                delegateField,
                                                                nextField);
                // getMethods includes methods inherited by the interface, and every one of them is
                // chained.
                for (Method method : chainInterface.getMethods()) {
                    PlasticMethod pm = pc.introduceMethod(method);
                    generator.implementMethod(method, pm);
                }
            }
        };
        return new ChainBuilder<T>(chainInterface, plasticClassPool, transformer);
    }

    /**
     * The next ID - used to make unique class names for each transformation.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /**
     * The plastic class pool.
     */
    private final PlasticClassPool plasticClassPool;

    /**
     * The chain interface.
     */
    private final Class<T> chainInterface;

    /**
     * The class transformer.
     */
    private final PlasticClassTransformer transformer;


    /**
     * @param pool the plastic class pool.
     * @param callback the call back responsible for transforming the class.
     * @param next the delegate the class is created for.
     */
    private ClassInstantiator<T> createClass(final PlasticClassPool pool,
                                          final PlasticClassTransformer callback,
                                          T next) {
        // The class name combines the interface simple name, a global counter and the delegate
        // class. For example, the third class built for interface Listener with delegate a.B is
        // "Listener-3 a.B". The counter keeps names unique when a delegate class repeats.
        final PlasticClassTransformation<T> transformation =
            pool.createTransformation(AbstractChain.class.getName(),
                                      String.format("%s-%d %s",
                                                    chainInterface.getSimpleName(),
                                                    NEXT_ID.incrementAndGet(),
                                                    next.getClass().getName()));
        // The transformer runs once per link, so each delegate gets its own generated class.
        callback.transform(transformation.getPlasticClass());
        return transformation.createInstantiator();
    }

    /**
     * Introduce a getter into the plastic class.
     * @param pc class being enhanced
     * @param field field being accessed by getter
     */
    private static void introduceGetter(final PlasticClass pc,
                                        final PlasticField field) {
        // Access flag 4 is protected and the return type is Object, matching the abstract getters
        // even though the delegate field's type is the interface.
        pc.introduceMethod
            // 4 is the protected access flag, matching the abstract getters
            (new MethodDescription(4,
                                   Object.class.getName(),
                                   field.getName(),
                                   null, null, null),
             new InstructionBuilderCallback() {
                 public void doBuild(InstructionBuilder builder) {
                     builder.loadThis().getField(field).returnResult();
                 }
             }
             );
    }

    /**
     * @param chainInterface the chain interface.
     * @param plasticClassPool the plastic class pool.
     * @param transformer the class transformer.
     */
    private ChainBuilder(final Class<T> chainInterface,
                         final PlasticClassPool plasticClassPool,
                         final PlasticClassTransformer transformer) {
        this.plasticClassPool = plasticClassPool;
        this.chainInterface = chainInterface;
        this.transformer = transformer;
    }

    /**
     * Construct a chain of objects implementing the required interface.
     * Note that every method call is chained. The links are built in
     * reverse order so that calls run from the first delegate to the last.
     * @param delegates the delegate objects to chain together
     * @return an object that acts as a link in the chain calls
     */
    public T chain(List<? extends T> delegates) {
        // The iterator starts after the last element, so the list is walked back to front. An
        // empty list is rejected here.
        ListIterator<? extends T> i = delegates.listIterator(delegates.size());
        if (!i.hasPrevious()) {
            throw new IllegalArgumentException("Chain must have at least one delegate");
        }
        // Building from the end lets each link be given its already-built successor. For [a, b,
        // c], c gets no next, b gets c's link, a gets b's link, and a's link is returned.
        T head = null;
        while (i.hasPrevious()) {
            T p = i.previous();
            // A null delegate aborts the whole chain, and any links built so far are dropped.
            if (p == null) {
                throw new NullPointerException("Null delegate");
            }
            // Every call to chain generates new classes, one per delegate.
            final ClassInstantiator<T> instantiator = createClass(plasticClassPool, transformer, p);
            if (head != null) {
                // These keys must match the injections in the transformer: chainInterface for the
                // delegate and Object.class for the next link.
                head = instantiator.with(chainInterface, p).with(Object.class, head).newInstance();
            } else {
                // The last delegate in the list has no next link.
                head = instantiator.with(chainInterface, p).newInstance();
            }
        }
        return head;
    }

    /**
     * Construct a chain of objects implementing the required interface.
     * Note that every method call is chained. The links are built in
     * reverse order so that calls run from the first delegate to the last.
     * @param delegates the delegate objects to chain together
     * @return an object that acts as a link in the chain calls
     */
    @SafeVarargs
    public final T chain(T... delegates) {
        // Empty varargs fail in the same way as an empty list.
        return chain(Arrays.asList(delegates));
    }

    /**
     * An object used to generate the chaining behaviour by implementing
     * the methods that make up the linked chain of links.
     */
    private static class Generator<T> {

        /**
         * The type being chained.
         */
        private final Class<T> chainInterface;

        /**
         * The field holding the delegate.
         */
        private final PlasticField delegateField;

        /**
         * The field holding the next link in the chain.
         */
        private final PlasticField nextField;

        /**
         * Constructor.
         * @param chainInterface the type being chained.
         * @param delegateField the delegate field.
         * @param nextField the next field.
         */
        Generator (Class<T> chainInterface,
                   PlasticField delegateField,
                   PlasticField nextField) {
            this.chainInterface = chainInterface;
            this.delegateField = delegateField;
            this.nextField = nextField;
        }

        /**
         * Implement one of the methods making up the interface.
         * @param interfaceMethod the method from the interface class.
         * @param pm the method implementation to replace.
         */
        @SuppressWarnings({ "rawtypes", "unchecked" })
        public void implementMethod(Method interfaceMethod, PlasticMethod pm) {

            // Look for an explicit chain parameter. If one exists we pass in the
            // next object in the chain. If one doesn't exist the call moves on to
            // the next object while results are null or zero.
            int chainParameter = -1;
            Annotation[][] parameterAnnotations = interfaceMethod.getParameterAnnotations();
            Class[] parameterTypes = interfaceMethod.getParameterTypes();
            for (int i = 0; i < parameterAnnotations.length; ++i) {
                Annotation annotations[] = parameterAnnotations[i];
                for (Annotation a : annotations) {
                    // Only the exact ExplicitChain annotation type counts.
                    if (a.annotationType().equals(ExplicitChain.class)) {
                        if (chainParameter != -1) {
                            // Only one parameter can have this annotation
                            throw new IllegalArgumentException
                            (interfaceMethod + " has more than one parameter annotated " +
                             ExplicitChain.class.getSimpleName());
                        }
                        // The type must equal the chain interface exactly; a subtype or supertype
                        // is rejected.
                        if (!parameterTypes[i].equals(chainInterface)) {
                            // The parameter to pass in has to be the chain object,
                            // so its type is the chain interface type.
                            throw new IllegalArgumentException
                            (interfaceMethod + " has parameter annotated " +
                             ExplicitChain.class.getSimpleName() +
                             " that does not implement " + chainInterface.getName());
                        }
                        chainParameter = i;
                    }
                }
            }
            // With an explicit parameter the delegate decides whether to call onward. Otherwise
            // the generated code decides from the returned value.
            pm.changeImplementation(chainParameter != -1 ?
                                    explicitChain(interfaceMethod, chainParameter) :
                                    implicitChain(interfaceMethod));
        }

        /**
         * Build the method body for the method named by the given parameter.
         * The resulting code calls the delegate object, using the next
         * chain object in place of the explicit chain parameter.
         * @param m the method to transform - this is method found in the
         * interface type representing the chained objects.
         * @param chainParameter the chain parameter index in the method
         * parameter signature to fill in the next chain object for.
         * @return the callback to patch the current implementation of
         * the method.
         */
        private InstructionBuilderCallback explicitChain(final Method m,
                                                         final int chainParameter) {
            return new InstructionBuilderCallback() {
                @Override
                public void doBuild(InstructionBuilder builder) {
                    // Put the delegate field on the stack - this is the object
                    // we're invoking the method on.
                    builder.loadThis().getField(delegateField);

                    // Load all the parameters onto the stack, replacing the
                    // chain parameter with the next object in the chain.
                    for (int i = 0; i < m.getParameterTypes().length; ++i) {
                        if (i == chainParameter) {
                            // On the last link the next field is null, so that delegate receives
                            // null in place of the chain parameter.
                            builder.loadThis().getField(nextField);
                        } else {
                            builder.loadArgument(i);
                        }
                    }
                    // The delegate's result is returned as is; no test is applied.
                    builder.invoke(m).returnResult();
                }
            };
        }

        /**
         * Method is not explicitly chained so return when a 
         * non-null or non-zero value is returned.
         * @param m the method to transform: this is method found in the
         * interface type representing the chained objects.
         * @return the callback to patch the current implementation of
         * the method.
         */
        private InstructionBuilderCallback implicitChain(final Method m) {
            return new ImplicitChainBuilder(m);
        }

        private final class ImplicitChainBuilder
        implements InstructionBuilderCallback {
            /** The method to build. */
            private final Method m;

            private ImplicitChainBuilder(final Method m) {
                this.m = m;
            }

            @Override
            public void doBuild(InstructionBuilder builder) {
                // Invoke the method and get the result on the stack
                builder.loadThis().getField(delegateField).loadArguments().invoke(m);

                // See if the method has returned a non-null result, using the
                // first return that does.
                final Class<?> returnType = m.getReturnType();
                // For void methods every delegate is called in order, down to the last link.
                if (returnType == void.class) {
                    chainIfNotNull(builder);
                } else {

                    // Method returns something. Duplicate the result so
                    // we have it on the stack in case we need to return.
                    // Because longs and doubles are wide, these need a special instruction.
                    final boolean wide = returnType == long.class || returnType == double.class;
                    // long and double occupy two stack slots, so duplicating and popping them
                    // needs the wide forms.
                    if (wide) {
                        builder.dupeWide();
                    }
                    else {
                        builder.dupe();
                    }

                    // Now add the test to see if this is null (objects) or non-zero (primitives)
                    // to see if we should return the value.
                    if (returnType == float.class) {
                        // float, long and double cannot be tested against zero directly. Comparing
                        // them with 0 leaves an int, where 0 means equal. Other primitives are
                        // already ints. A float or double -0.0 compares equal to 0 and so counts
                        // as zero.
                        builder.loadConstant(0.0f).compareSpecial("float");
                    }
                    else if (returnType == long.class) {
                        builder.loadConstant(0l).compareSpecial("long");
                    }
                    else if (returnType == double.class) {
                        builder.loadConstant(0.0d).compareSpecial("double");
                    }

                    // A boolean false counts as zero, so a boolean method runs until a delegate
                    // returns true.
                    final Condition condition = returnType.isPrimitive() ?
                        Condition.NON_ZERO :
                        Condition.NON_NULL;
                    // The comparison consumed only the duplicate, so the original result is still
                    // on the stack for returning.
                    builder.when(condition, new WhenCallback() {
                        public void ifTrue(InstructionBuilder builder) {
                            builder.returnResult();
                        }

                        public void ifFalse(InstructionBuilder builder) {
                            // The rejected result is discarded so that the stack is empty before
                            // the next link is called.
                            if (wide) {
                                builder.popWide(); // Pop the wide value
                            }
                            else {
                                builder.pop();
                            }
                            chainIfNotNull(builder);
                        }
                    });
                }
            }

            /**
             * Invoke the method on the next chain object if that object is
             * non null. If it is null just return the default value.
             * @param builder the instruction builder.
             */
            private void chainIfNotNull(final InstructionBuilder builder) {

                // Chain to the next object in the chain
                builder.loadThis().getField(nextField).dupe().when(Condition.NON_NULL,
                                                                   new WhenCallback() {
                    // The duplicated next reference survives the null test and becomes the target
                    // of the call.
                    public void ifTrue(InstructionBuilder builder) {
                        builder.loadArguments();
                        // The next link is itself a generated class, so the same test repeats down
                        // the chain. Stack depth grows with chain length.
                        builder.invoke(m);
                        builder.returnResult();
                    }

                    public void ifFalse(InstructionBuilder builder) {
                        // Reached only at the end of the chain. If every delegate gave null or
                        // zero, the caller gets the default: null, zero, false or nothing.
                        builder.returnDefaultValue();
                    }                    
                });
            }
        }
    }

    /**
     * Create a plastic class pool from the class loader.
     * @param classLoader the class loader containing the classes to enhance.
     * @return the plastic class pool.
     */
    public static PlasticClassPool createPlasticClassPool(final ClassLoader classLoader) {
        // A pool with a no-op delegate, no controlled packages and no transformation options.
        return new PlasticClassPool(classLoader,
                                    new NoopDelegate(),
                                    ImmutableSet.empty(),
                                    EnumSet.<TransformationOption>noneOf(TransformationOption.class));
    }
}
