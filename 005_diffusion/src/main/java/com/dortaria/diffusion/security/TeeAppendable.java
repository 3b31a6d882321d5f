package com.dortaria.diffusion.security;

import java.io.IOException;

import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link Appendable} that appends everything to two others, the first
 * then the second.
 */
@NotThreadSafe
public final class TeeAppendable implements Appendable {

    private final Appendable theFirst;
    private final Appendable theSecond;

    /**
     * Constructor.
     *
     * @param first the first appendable
     * @param second the second appendable
     */
    public TeeAppendable(Appendable first, Appendable second) {
        theFirst = first;
        theSecond = second;
    }

    @Override
    public Appendable append(CharSequence csq) throws IOException {
        theFirst.append(csq);
        theSecond.append(csq);
        return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) throws IOException {
        theFirst.append(csq, start, end);
        theSecond.append(csq, start, end);
        return this;
    }

    @Override
    public Appendable append(char c) throws IOException {
        theFirst.append(c);
        theSecond.append(c);
        return this;
    }
}
