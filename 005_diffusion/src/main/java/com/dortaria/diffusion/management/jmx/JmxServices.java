package com.dortaria.diffusion.management.jmx;

import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Command service handler.
 */
public interface JmxServices {

    /**
     * Run a jmx query and fill up the results
     *
     * @param session
     * @param command The jmx request
     * @return results
     */
    CompletableFuture<JmxFetchResponse> fetchJmxValues(
            Object session,
            JmxFetchRequest command);

}
