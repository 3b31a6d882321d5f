/*
 * Parses a range expression by running a lexer and parser over the source string and walking the
 * tree from the expression rule. A listener records the duration from the "last" clause and the
 * count from the "limit" clause. The returned Range reads the listener's fields, where null and
 * Long.MAX_VALUE mean the clause was absent.
 */
package com.dortaria.diffusion.timeseries.dsl;

import com.dortaria.diffusion.dsl.ParserUtils;
import com.dortaria.diffusion.dsl.TokenTranslator;
import com.dortaria.diffusion.timeseries.dsl.generated.TimeSeriesSubscriptionRangeBaseListener;
import com.dortaria.diffusion.timeseries.dsl.generated.TimeSeriesSubscriptionRangeLexer;
import com.dortaria.diffusion.timeseries.dsl.generated.TimeSeriesSubscriptionRangeParser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;

import java.time.Duration;

import net.jcip.annotations.Immutable;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * Parser for time series range expressions.
 */
@Immutable
public final class TimeSeriesRangeParserImpl implements TimeSeriesRangeParser {

    /**
     * Token translator for default error reporting.
     */
    private static final TokenTranslator TOKEN_TRANSLATOR = new TimeSeriesTokenTranslator();

    /**
     * {@inheritDoc}
     */
    @java.lang.Override
    public Range parse(final String source) {
        final TimeSeriesSubscriptionRangeLexer lexer =
            new TimeSeriesSubscriptionRangeLexer(CharStreams.fromString(source));
        // The lexer and the parser both get the shared token translator before parsing starts, so
        // errors name tokens in readable words.
        ParserUtils.prepareExceptionLexer(lexer, TOKEN_TRANSLATOR);
        final TimeSeriesSubscriptionRangeParser parser =
            new TimeSeriesSubscriptionRangeParser(new CommonTokenStream(lexer));
        ParserUtils.prepareExceptionParser(parser, TOKEN_TRANSLATOR);

        final Listener listener = new Listener();
        // Parsing happens inside parser.expression(). The walk then calls the exit callbacks after
        // each clause's subtree.
        ParseTreeWalker.DEFAULT.walk(listener, parser.expression());
        return listener.getResult();
    }

    /**
     * Responsible for walking the parse tree and assembling the results.
     */
    private final static class Listener extends TimeSeriesSubscriptionRangeBaseListener {

        private Duration duration = null;
        /**
         * With no limit clause, the limit stays at Long.MAX_VALUE rather than taking the
         * interface's default.
         */
        private long limit = Long.MAX_VALUE;

        @Override
        public void exitLast(TimeSeriesSubscriptionRangeParser.LastContext context) {

            // A number outside the long range makes Long.parseLong throw NumberFormatException.
            final long l = Long.parseLong(context.INT().getText());
            final String unit = context.TIME_UNIT().getText();

            // Units are compared without regard to case, and any unit other than ms or h counts as
            // seconds. For example, "last 2h" gives 2 hours and "last 2s" gives 2 seconds.
            if ("ms".equalsIgnoreCase(unit)) {
                duration = Duration.ofMillis(l);
            } else if ("h".equalsIgnoreCase(unit)) {
                duration = Duration.ofHours(l);
            } else {
                duration = Duration.ofSeconds(l);
            }
        }

        @Override
        public void exitLimit(TimeSeriesSubscriptionRangeParser.LimitContext context) {
            // If a clause appears more than once, the last one walked overwrites the earlier ones.
            limit = Long.parseLong(context.INT().getText());
        }

        /**
         * Final assembly of the result.
         * @return a completed range.
         */
        Range getResult() {
            return new Range() {

                @Override
                public long getLimit() {
                    return limit;
                }

                @Override
                public long getDuration() {
                    // With no duration, this returns Long.MAX_VALUE; otherwise it returns
                    // milliseconds, so 2 hours gives 7200000.
                    return duration == null ? Long.MAX_VALUE : duration.toMillis();
                }

                @Override
                public RangeQueryParameters asRangeQueryParameters() {
                    // The limit is always applied, even when it is Long.MAX_VALUE. The view range
                    // is narrowed to the last duration only when a "last" clause was present.
                    RangeQueryParameters p = RangeQueryParameters.DEFAULT_RANGE_QUERY.withLimit(limit);
                    if (duration != null) {
                        p = p.withViewRange(p.getViewRange().fromLast(duration));
                    }
                    return p;
                }
            };
        }

    }

}
