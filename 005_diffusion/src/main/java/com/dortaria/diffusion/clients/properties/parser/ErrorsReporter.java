/*
 * Collects parse errors with their line and column, keeping only the first errorLimit reports and
 * returning the same live list that later additions extend.
 */
package com.dortaria.diffusion.clients.properties.parser;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.types.ErrorReportImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects errors during parsing.
 */
final class ErrorsReporter {

    private final List<ErrorReport> errors = new ArrayList<>();
    private final int errorLimit;

    ErrorsReporter(int errorLimit) {
        this.errorLimit = errorLimit;
    }

    void add(int line, int column, String message) {
        // Reports beyond the limit are silently dropped, and a limit of zero or less keeps none.
        if (errors.size() < errorLimit) {
            errors.add(new ErrorReportImpl(message, line, column));
        }
    }

    List<ErrorReport> asList() {
        return errors;
    }
}
