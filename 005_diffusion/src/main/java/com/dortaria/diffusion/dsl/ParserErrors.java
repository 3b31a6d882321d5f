/*
 * Collects parser and lexer error reports up to a fixed limit and silently drops any beyond it.
 * Methods that read or change the list synchronize on the instance, and readers receive copies
 * rather than the internal list. Error listeners add to it during a parse, and callers then check
 * hasErrors or convert it to reports.
 */
package com.dortaria.diffusion.dsl;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.types.ErrorReportImpl;
import com.dortaria.diffusion.types.ErrorReportList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

@ThreadSafe
public final class ParserErrors implements Serializable {
    private static final long serialVersionUID = -637617241002135879L;

    public static final int DEFAULT_LIMIT = 10;
    private final List<ErrorReport> theErrors;
    private final int theLimit;

    public ParserErrors() {
        this(DEFAULT_LIMIT);
    }

    /**
     * A negative limit fails here because ArrayList rejects a negative initial capacity.
     */
    public ParserErrors(int limit) {
        theLimit = limit;
        theErrors = new ArrayList<>(limit);
    }

    /**
     * Reports beyond the limit are dropped, not queued; with the default limit of 10 the eleventh
     * call changes nothing.
     */
    public synchronized void add(int line, int column, String message) {
        if (theErrors.size() < theLimit) {
            theErrors.add(new ErrorReportImpl(message, line, column));
        }
    }

    /**
     * Positions the error at the first token of the rule context.
     */
    public void add(ParserRuleContext ctx, String message) {
        Token start = ctx.getStart();
        add(start.getLine(), start.getCharPositionInLine(), message);
    }

    public void add(String message) {
        add(0, 0, message);
    }

    public synchronized List<ErrorReport> asList() {
        // A copy of the internal list, taken while holding this object's lock.
        return Collections.synchronizedList(new ArrayList<>(theErrors));
    }

    public ErrorReportList asErrorReportList() {
        return new ErrorReportList(asList());
    }

    public synchronized boolean hasErrors() {
        return !theErrors.isEmpty();
    }

    /**
     * Copies the other instance's reports in order until this list reaches its limit; a null
     * argument leaves this list unchanged.
     */
    public synchronized void combine(ParserErrors other) {
        if (other != null) {
            for (ErrorReport error : other.asList()) {
                if (theErrors.size() >= theLimit) {
                    break;
                }
                theErrors.add(error);
            }
        }
    }

    /**
     * True only at exactly the limit, which add and combine never exceed; with a limit of 0 it is
     * true from the start.
     */
    public synchronized boolean limitReached() {
        return theErrors.size() == theLimit;
    }

    @Override
    public String toString() {
        return asList().toString();
    }
}
