package com.dortaria.diffusion.clients.impl;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-ins of the collaborators of a session's classes for the tests of this package.
 */
final class SessionStubs {

    private SessionStubs() {
    }

    /** Computes a stubbed method's result from its arguments. */
    interface Answer {
        Object answer(Object[] args);
    }

    /**
     * A collaborator outside the path under test: the named methods give the values (or answers)
     * given, others an interface of the same kind or a default value.
     */
    static <T> T stub(Class<T> type, Map<String, Object> results) {
        return stub(type, results, new HashMap<>());
    }

    /**
     * As {@link #stub(Class, Map)}, counting the calls of each method of the stand-in, and of
     * those it gives, by name.
     */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Map<String, Object> results, Map<String, Integer> counts) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            counts.merge(method.getName(), 1, Integer::sum);
            final Object result = results.get(method.getName());
            if (result instanceof Answer) {
                return ((Answer) result).answer(args);
            }
            if (result != null) {
                return result;
            }
            final Class<?> returned = method.getReturnType();
            switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return type.getSimpleName();
            default:
                break;
            }
            if (returned == boolean.class) {
                return false;
            }
            if (returned == int.class || returned == long.class || returned == short.class || returned == byte.class) {
                return returned == long.class ? (Object) 0L : returned == int.class ? (Object) 0 :
                    returned == short.class ? (Object) (short) 0 : (Object) (byte) 0;
            }
            if (returned == double.class) {
                return 0.0;
            }
            if (returned.isInterface()) {
                return stub(returned, Map.of(), counts);
            }
            return null;
        });
    }
}
