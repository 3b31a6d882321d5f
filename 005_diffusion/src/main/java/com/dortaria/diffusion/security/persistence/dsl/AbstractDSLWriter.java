package com.dortaria.diffusion.security.persistence.dsl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Base DSL writer.
 */
@NotThreadSafe
@SuppressWarnings("PMD.PrematureDeclaration")
abstract class AbstractDSLWriter {

    private final CommandWriter theWriter;
    /**
     * Builders returned by the format methods stay valid only until the current command ends.
     * After that, eol lets the next command overwrite them.
     */
    private final List<StringBuilder> stringBuilderPool;
    /**
     * Number of pooled builders handed out for the current command.
     */
    private int nextBuilder;

    /**
     * Constructor.
     */
    AbstractDSLWriter(CommandWriter writer) {
        theWriter = writer;
        stringBuilderPool = new ArrayList<>();
        nextBuilder = 0;
    }

    /**
     * Write a command.
     * @param first first
     * @throws DSLWriterException DSL writer exception.
     */
    protected final void writeCommand(CharSequence first) throws DSLWriterException {
        // Arguments are separated by single spaces, and every command ends with one line feed.
        theWriter.write(first);
        eol();
    }

    /**
     * Write a command.
     * @param first first
     * @param second second
     * @throws DSLWriterException DSL writer exception.
     */
    protected final void writeCommand(CharSequence first, CharSequence second) throws DSLWriterException {
        theWriter.write(first);
        theWriter.write(" ");
        theWriter.write(second);
        eol();
    }

    /**
     * Write a command.
     * @param first first
     * @param second second
     * @param third third
     * @throws DSLWriterException DSL writer exception.
     */
    protected final void writeCommand(CharSequence first, CharSequence second, CharSequence third)
        throws DSLWriterException {

        theWriter.write(first);
        theWriter.write(" ");
        theWriter.write(second);
        theWriter.write(" ");
        theWriter.write(third);
        eol();
    }

    /**
     * Write a command.
     * @param first first
     * @param second second
     * @param third third
     * @param fourth fourth
     * @throws DSLWriterException DSL writer exception.
     */
    protected final void writeCommand(CharSequence first, CharSequence second, CharSequence third,
        CharSequence fourth) throws DSLWriterException {

        theWriter.write(first);
        theWriter.write(" ");
        theWriter.write(second);
        theWriter.write(" ");
        theWriter.write(third);
        theWriter.write(" ");
        theWriter.write(fourth);
        eol();
    }

    /**
     * Write a command.
     * @param first first
     * @param second second
     * @param third third
     * @param fourth fourth
     * @param fifth fifth
     * @throws DSLWriterException DSL writer exception.
     */
    protected final void writeCommand(CharSequence first, CharSequence second, CharSequence third,
        CharSequence fourth, CharSequence fifth) throws DSLWriterException {

        theWriter.write(first);
        theWriter.write(" ");
        theWriter.write(second);
        theWriter.write(" ");
        theWriter.write(third);
        theWriter.write(" ");
        theWriter.write(fourth);
        theWriter.write(" ");
        theWriter.write(fifth);
        eol();
    }

    /**
     * Write a command.
     * @param first first
     * @param second second
     * @param third third
     * @param fourth fourth
     * @param fifth fifth
     * @param sixth sixth
     * @throws DSLWriterException DSL writer exception.
     */
    protected final void writeCommand(CharSequence first, CharSequence second, CharSequence third,
        CharSequence fourth, CharSequence fifth, CharSequence sixth) throws DSLWriterException {

        theWriter.write(first);
        theWriter.write(" ");
        theWriter.write(second);
        theWriter.write(" ");
        theWriter.write(third);
        theWriter.write(" ");
        theWriter.write(fourth);
        theWriter.write(" ");
        theWriter.write(fifth);
        theWriter.write(" ");
        theWriter.write(sixth);
        eol();
    }

    /**
     * Write a command.
     * @param first first
     * @param second second
     * @param third third
     * @param fourth fourth
     * @param fifth fifth
     * @param sixth sixth
     * @param seventh seventh
     * @throws DSLWriterException DSL writer exception.
     */
    protected final void writeCommand(CharSequence first, CharSequence second, CharSequence third,
        CharSequence fourth, CharSequence fifth, CharSequence sixth, CharSequence seventh)
        throws DSLWriterException {

        theWriter.write(first);
        theWriter.write(" ");
        theWriter.write(second);
        theWriter.write(" ");
        theWriter.write(third);
        theWriter.write(" ");
        theWriter.write(fourth);
        theWriter.write(" ");
        theWriter.write(fifth);
        theWriter.write(" ");
        theWriter.write(sixth);
        theWriter.write(" ");
        theWriter.write(seventh);
        eol();
    }

    private void eol() {
        theWriter.write("\n");
        // Builders handed out for this command may be reused by the next one
        nextBuilder = 0;
    }

    /**
     * Each entry is quoted and escaped. Example: a, b"c gives [ "a" "b\"c" ]. An empty collection
     * gives [ ].
     */
    protected final CharSequence formatStrings(Collection<String> collection) {
        StringBuilder sb = stringBuilder();

        sb.append('[');

        for (String entry: collection) {
            sb.append(' ');
            quoteAndEscape(entry, sb);
        }

        sb.append(" ]");

        return sb;
    }

    /**
     * Entries are written in their string form without quotes or escaping.
     */
    protected final CharSequence formatCollection(Collection<?> collection) {
        StringBuilder sb = stringBuilder();

        sb.append('[');

        for (Object entry: collection) {
            sb.append(' ').append(entry);
        }

        sb.append(" ]");

        return sb;
    }

    /**
     * Each call takes its own pooled builder, so several formatted arguments to one command do not
     * overwrite each other.
     */
    protected final CharSequence format(String s) {
        StringBuilder sb = stringBuilder();
        quoteAndEscape(s, sb);
        return sb;
    }

    /**
     * The pool grows only when every builder is already in use by the current command. nb never
     * exceeds the pool size because it rises by one and resets to zero.
     */
    private StringBuilder stringBuilder() {
        int nb = nextBuilder++;
        if (nb == stringBuilderPool.size()) {
            StringBuilder sb = new StringBuilder();
            stringBuilderPool.add(sb);
            return sb;
        } else {
            StringBuilder sb = stringBuilderPool.get(nb);
            sb.setLength(0);
            return sb;
        }
    }

    @SuppressWarnings("PMD.DefaultLabelNotLastInSwitchStmt")
    private static void quoteAndEscape(String s, StringBuilder sb) {
        sb.append('"');

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\"':
                    sb.append("\\\"");
                    break;
                default:
                    sb.append(c);
            }
        }

        sb.append('"');
    }
}
