package com.dortaria.diffusion.security.persistence.dsl;

import java.io.IOException;

/**
 * Write command strings.
 */
@FunctionalInterface
public interface CommandWriter {

    /**
     * Write a command.
     * @param cs the command. This parameter is never null.
     * @throws DSLWriterException no dice.
     */
    void write(CharSequence cs) throws DSLWriterException;

    /**
     * Obtain a command writer from an appendable.
     * @param appendable to append to.
     * @return writer. This will always be non-null.
     */
    static CommandWriter commandWriterFor(final Appendable appendable) {
        // Each write goes straight through to the appendable, and IOException is rethrown
        // unchecked.
        return cs -> write(appendable, cs);
    }

    /**
     * Write a command.
     * @param cs the command. This parameter is never null.
     * @throws DSLWriterException no dice.
     */
    static void write(Appendable appendable, CharSequence cs) {
        // Characters are appended one at a time. Those before a failing append stay written when
        // DSLWriterException is thrown.
        int l = cs.length();
        try {
            for (int i = 0; i < l; i++) {
                appendable.append(cs.charAt(i));
            }
        } catch (IOException e) {
            throw new DSLWriterException(e);
        }
    }
}
