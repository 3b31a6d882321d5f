package com.dortaria.diffusion;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Stand-ins of interfaces for tests: each method answers what the map gives for its name, or a
 * default (false, zero, a completed future, null; identity equality; the type's name).
 */
public final class Stubs {

    /**
     * An answer computed from the arguments of a call.
     */
    @FunctionalInterface
    public interface Answer {
        Object answer(Object[] args) throws Exception;
    }

    private Stubs() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            final Object answer = answers.get(method.getName());
            if (answer instanceof Answer) {
                return ((Answer) answer).answer(args);
            }
            if (answer != null) {
                return answer;
            }
            switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return type.getSimpleName();
            default:
                final Class<?> returned = method.getReturnType();
                return returned == boolean.class ? Boolean.FALSE :
                    returned == long.class ? (Object) 0L :
                    returned == int.class ? (Object) 0 :
                    returned == CompletableFuture.class || returned == CompletionStage.class ?
                        CompletableFuture.completedFuture(null) : null;
            }
        });
    }
}
