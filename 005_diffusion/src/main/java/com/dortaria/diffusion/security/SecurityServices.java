/*
 * Asynchronous entry point that applies a security command script, on behalf of a session, to the
 * store for the given model type and yields any error reports.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

public interface SecurityServices {

    public abstract CompletableFuture<ErrorReportList> update(
        SessionDescription session,
        Model.ModelType type,
        SecurityCommandScript script);

}
