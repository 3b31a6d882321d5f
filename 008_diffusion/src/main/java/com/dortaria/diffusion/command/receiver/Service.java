package com.dortaria.diffusion.command.receiver;

import java.util.concurrent.CompletionStage;

/**
 * A service that can process a command request.
 *
 * @param <C> specifies the request type
 * @param <R> specifies the response type
 * @param <S> specifies the session type
 */
public interface Service<C, R, S> {

    /**
     * Service a request.
     *
     * @param session the session making the request
     * @param request the request
     * @return the future result
     */
    CompletionStage<R> onRequest(S session, C request);
}
