/*
 * Checks that after StatisticsService.close, startHandlers and startReporters still reach the
 * support object. A proxy records every method called on it, so the test can compare the calls and
 * their order.
 */
package com.dortaria.diffusion.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The statistics service closed by a disable starts again on the next enable.
 */
class StatisticsServiceTest {

    /**
     * The support is static, so it is reset after each test to keep the proxy from leaking into
     * other tests.
     */
    @AfterEach
    void clearSupport() {
        StatisticsService.setSupport(null);
    }

    @Test
    void handlersStartAgainAfterClose() {
        final List<String> calls = new ArrayList<>();
        StatisticsService.setSupport((StatisticsServiceSupport<?, ?>) Proxy.newProxyInstance(
            StatisticsServiceSupport.class.getClassLoader(),
            new Class<?>[] {StatisticsServiceSupport.class},
            (proxy, method, args) -> {
                calls.add(method.getName());
                return null;
            }));

        StatisticsService.close();
        StatisticsService.startHandlers();
        StatisticsService.startReporters();

        // The later two calls must appear, in this order, after close.
        assertEquals(List.of("close", "startHandlers", "startReporters"), calls);
    }
}
