/*
 * Reads a DSL script from a Reader in fixed-size character chunks, lexes each with an ANTLR lexer
 * and parses it, and a parse listener passes commands to the processor as parsing runs. Input that
 * ends before one chunk fills is handled entirely on the calling thread. Longer input is cut at
 * the last line end in each chunk, and the partial line is carried into the next. A common
 * fork-join pool task reads and lexes the later chunks and hands each token stream over a
 * SynchronousQueue to the calling thread, which parses it. Two LexState buffers alternate, and
 * lexer, parser and listener share one ParserErrors.
 */
package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.SynchronousQueue;

import net.jcip.annotations.Immutable;

import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CodePointBuffer;
import org.antlr.v4.runtime.CodePointCharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.ListTokenSource;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.WritableToken;
import org.antlr.v4.runtime.atn.ParserATNSimulator;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Abstract DSL parser.
 */
@Immutable
@SuppressWarnings({"PMD.UseUtilityClass", "PMD.MethodReturnsInternalArray"})
abstract class AbstractDSLParser<T extends CommandProcessor, P extends Parser>
    implements DSLParser<T> {

    /**
     * The size of the chunk to read.
     */
    protected static final int DEFAULT_CHUNK_SIZE = ConfigurationUtils.getIntegerSystemProperty(
            "diffusion.dsl.buffer",
            1048576);

    /**
     * Maximum number of error reports to include in the returned list.
     */
    private final int errorReportLimit;
    /**
     * The number of characters to read from the input reader at once.
     *
     * The maximum length of an input line must be less than the chunk size.
     */
    private final int chunkSize;

    // Scratch array that readChunk reads into before copying into a chunk buffer; both the calling
    // thread and the lexing task use it, so reads lock on it, and its length bounds every read.
    private final char[] temporaryCharacters;

    /**
     * Constructor.
     */
    protected AbstractDSLParser(int errorReportLimit, int chunkSize) {
        this.errorReportLimit = errorReportLimit;
        this.chunkSize = chunkSize;
        this.temporaryCharacters = new char[chunkSize];
    }

    @SuppressWarnings("PMD.PrematureDeclaration")
    @Override
    public List<ErrorReport> readCommands(Reader in, T listener) throws IOException {
        ParserErrors errors = new ParserErrors(errorReportLimit);

        Lexer lexer = newLexer(null, errors);
        P parser = newParser(null, errors);
        ((ParserATNSimulator) parser.getInterpreter()).setPredictionMode(PredictionMode.SLL);
        // Parse listeners are called as each rule completes, so commands reach the processor
        // during parsing rather than after the whole tree is built.
        parser.addParseListener(newParseTreeListener(listener, errors));

        LexState firstChunk = new LexState();
        // True only when a read returns zero or fewer characters before the buffer fills; input of
        // exactly chunkSize characters fills the buffer, takes the multi-chunk path and must then
        // contain a line end.
        boolean singleChunk = readChunk(in, firstChunk);
        if (singleChunk) {
            // We only have one chunk of input.
            firstChunk.cb.flip();

            parser.setTokenStream(firstChunk.lex(lexer));
            if (!errors.limitReached()) {
                newParseTree(parser);
            }
        } else {
            // With chunkSize 10 and input starting "ab\ncdefghi", the last line end is at index 2,
            // so this chunk covers "ab\n" and the 7 characters after it move to the next chunk.
            findEndOfLine(firstChunk.cb);

            // Later chunks are lexed in the background and handed over one at a time
            BlockingQueue<TokenisedChunk> lexResultQueue = new SynchronousQueue<>();
            Lexer l = newLexer(null, errors);
            parser.setTokenStream(firstChunk.lex(l));
            // The background lexer continues the line count from the end of the first chunk.
            lexer.setLine(l.getLine());
            // The task blocks on each put until this thread takes, so it never lexes more than one
            // chunk ahead of the parser.
            ForkJoinPool.commonPool().submit(() -> tokenise(firstChunk, lexer, in, errors, lexResultQueue));

            TokenisedChunk tc = null;
            try {
                if (!errors.limitReached()) {
                    newParseTree(parser);
                }

                tc = lexResultQueue.take();
                // Each chunk is parsed before the next take, which is what lets the lexing task
                // reuse that chunk's buffer and token stream once its following put returns; a
                // failed marker makes isFinished rethrow the read's IOException out of
                // readCommands.
                while (!tc.isFinished()) {
                    parser.setTokenStream(tc.getTokenStream());
                    // Cleared before parsing so that, if parsing throws, the finally block sees
                    // null and drains the queue.
                    tc = null;
                    newParseTree(parser);

                    tc = lexResultQueue.take();
                }
            } catch (InterruptedException e) {
                throw new DiffusionInterruptedException(e);
            } finally {
                if (tc == null) {
                    // The lexing task may still be handing over chunks; take them so it can complete.
                    ForkJoinPool.commonPool().execute(() -> drain(lexResultQueue));
                }
            }
        }

        return errors.asList();
    }

    // Takes and discards the remaining hand-offs until the lexing task reports the end.
    private static void drain(BlockingQueue<TokenisedChunk> queue) {
        try {
            while (!queue.take().isFinished()) {
                // Discard the chunk.
            }
        } catch (IOException e) {
            // The lexing task ended with a read failure.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Hand-off from the lexing task: a token stream, a finished marker, or a failed marker whose
    // isFinished rethrows the reader's IOException on the parsing thread; only the stream kind
    // supports getTokenStream.
    private abstract static class TokenisedChunk {

        boolean isFinished() throws IOException {
            return false;
        }

        TokenStream getTokenStream() {
            throw new IllegalStateException("Finished");
        }

        static TokenisedChunk finished() {
            return new TokenisedChunk() {
                @Override
                public boolean isFinished() throws IOException {
                    return true;
                }
            };
        }

        static TokenisedChunk failed(IOException e) {
            return new TokenisedChunk() {
                @Override
                public boolean isFinished() throws IOException {
                    throw e;
                }
            };
        }

        static TokenisedChunk of(TokenStream tokenStream) {
            return new TokenisedChunk() {
                @Override
                TokenStream getTokenStream() {
                    return tokenStream;
                }
            };
        }
    }

    // Fills the buffer from its current position until full or end of input; returns true at end
    // of input with the data left unflipped for the caller, false when the buffer filled.
    private boolean readChunk(Reader in, LexState chunk) throws IOException {
        LexState result = chunk;
        CharBuffer cb = result.cb;

        int n;
        synchronized (temporaryCharacters) {
            do {
                n = in.read(temporaryCharacters, 0, cb.remaining());
                if (n <= 0) {
                    return true;
                }

                cb.put(temporaryCharacters, 0, n);
            } while (cb.hasRemaining());
        }

        return false;
    }

    private void findEndOfLine(CharBuffer cb) throws IOException {
        for (int p = cb.capacity() - 1; p >= 0; p--) {
            char c = cb.get(p);
            if (c == '\n' || c == '\r') {
                // The last character of a complete line is EOL
                cb.position(0).limit(p + 1);
                // The bytes after the last EOL are the first characters of the next line
                return;
            }
        }

        // We didn't find an EOL: the input contains a line too long to fit a chunk (or is not a text file...)
        throw new IOException("Invalid input: found a line longer than " + chunkSize + " characters.");
    }

    // Read-only view of the partial line past the limit; since findEndOfLine always keeps at least
    // one character, this is shorter than the capacity and the next buffer keeps room to read.
    private static CharBuffer fromLimitToCapacity(CharBuffer cb) {
        CharBuffer result = cb.asReadOnlyBuffer();
        result.position(cb.limit()).limit(cb.capacity());
        return result;
    }

    private void tokenise(
            LexState firstChunk,
            Lexer lexer,
            Reader in,
            ParserErrors errors,
            BlockingQueue<TokenisedChunk> lexResultQueue) {

        LexState state1 = new LexState();
        state1.cb.put(fromLimitToCapacity(firstChunk.cb));

        LexState state2 = firstChunk;

        try {
            try {
                while (!readChunk(in, state1)) {
                    findEndOfLine(state1.cb);
                    TokenStream result = state1.lex(lexer);
                    if (errors.limitReached()) {
                        lexResultQueue.put(TokenisedChunk.finished());
                        return;
                    }

                    lexResultQueue.put(TokenisedChunk.of(result));

                    // The put above returned only once the parser took the new chunk, after
                    // finishing state2's; state2 can now hold the new leftover, and the buffers
                    // swap roles.
                    state2.cb.clear();
                    state2.cb.put(fromLimitToCapacity(state1.cb));
                    LexState t = state1;
                    state1 = state2;
                    state2 = t;
                }

                state1.cb.flip();
                if (!errors.limitReached()) {
                    lexResultQueue.put(TokenisedChunk.of(state1.lex(lexer)));
                }
                lexResultQueue.put(TokenisedChunk.finished());
            } catch (IOException e) {
                // Sent in place of the finished marker so the parsing thread rethrows the failure.
                lexResultQueue.put(TokenisedChunk.failed(e));
            }
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    protected abstract Lexer newLexer(CharStream input, ParserErrors errors);

    protected abstract P newParser(TokenStream input, ParserErrors errors);

    protected abstract ParseTree newParseTree(P parser);

    protected abstract ParseTreeListener newParseTreeListener(T listener, ParserErrors errors);

    // A chunk buffer plus the token stream built from it; each lex call overwrites that stream, so
    // a stream handed out stays valid only until its LexState lexes again.
    private final class LexState {
        private final CharBuffer cb;
        private final ReusableTokenStream ts;

        private LexState() {
            cb = CharBuffer.allocate(chunkSize);
            ts = new ReusableTokenStream();
        }

        TokenStream lex(Lexer lexer) {
            // setInputStream resets the lexer, line number included, so the line is saved and
            // restored to keep numbering across chunks.
            int line = lexer.getLine();

            lexer.setInputStream(CodePointCharStream.fromBuffer(CodePointBuffer.withChars(cb)));
            lexer.setLine(line);

            List<Token> tokens = ts.getTokens();
            tokens.clear();

            Token t;
            do {
                t = lexer.nextToken();
                if (t instanceof WritableToken) {
                    ((WritableToken)t).setTokenIndex(tokens.size());
                }
                tokens.add(t);
            } while (t.getType() != Token.EOF);

            ts.reuse();

            return ts;
        }
    }

    private static class ReusableTokenStream extends BufferedTokenStream {
        ReusableTokenStream() {
            super(new ListTokenSource(Collections.emptyList()));
        }

        void reuse() {
            // Marks the stream fully fetched so it never reads the empty ListTokenSource, and
            // resets the index so the next read starts at the first token of the refilled list.
            fetchedEOF = true;
            p = -1;
        }
    }

    /**
     * Does this rule have an error.
     */
    protected static final boolean hasError(ParserRuleContext context) {
        // A null context counts as error-free; otherwise a recorded recognition exception or any
        // ErrorNode child marks an error.
        return context != null && (context.exception != null || context.getChild(ErrorNode.class, 0) != null);
    }

    /**
     * Does this rule have an error.
     */
    protected static final boolean hasError(ParserRuleContext c1, ParserRuleContext c2) {
        return hasError(c1) || hasError(c2);
    }

    /**
     * Does this rule have an error.
     */
    protected static final boolean hasError(ParserRuleContext c1, ParserRuleContext c2, ParserRuleContext c3) {
        return hasError(c1) || hasError(c2) || hasError(c3);
    }
}
