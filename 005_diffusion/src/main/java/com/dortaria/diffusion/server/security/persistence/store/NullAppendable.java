package com.dortaria.diffusion.server.security.persistence.store;

/**
 * An {@link Appendable} that discards what is appended to it.
 */
enum NullAppendable implements Appendable {
    /**
     * The instance.
     */
    INSTANCE;

    @Override
    public Appendable append(CharSequence csq) {
        return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) {
        return this;
    }

    @Override
    public Appendable append(char c) {
        return this;
    }
}
