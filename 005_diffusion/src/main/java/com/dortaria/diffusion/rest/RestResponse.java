/*
 * Defines a REST response as body text plus an HTTP status code; ValidRestResponse carries its
 * caller-supplied body and always reports status 200.
 */
package com.dortaria.diffusion.rest;

/**
 * Interface representing a REST response.
 */
public interface RestResponse {
    String getResponse();

    int getStatusCode();

    class ValidRestResponse implements RestResponse {

        private static final int DEFAULT_HTTP_CODE = 200;

        private final String response;

        public ValidRestResponse(String response) {
            this.response = response;
        }

        @Override
        public String getResponse() {
            return response;
        }

        @Override
        public int getStatusCode() {
            return DEFAULT_HTTP_CODE;
        }
    }
}
