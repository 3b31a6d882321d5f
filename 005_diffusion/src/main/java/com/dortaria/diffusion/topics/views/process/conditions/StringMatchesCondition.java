/*
 * Tests whether the text form of a scalar, found at a JSON pointer in a CBOR document, matches a
 * regular expression in full. The pattern is compiled once in the constructor, where bad syntax
 * becomes an InvalidProcessException, and each isTrue call reads the scalar and runs a new matcher
 * on it. Conditions compare and hash by pointer and pattern source.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A {@link Condition} which evaluates whether a string value in a CBOR blob
 * matches a provided regular expression value.
 */
@Immutable
public final class StringMatchesCondition extends AbstractCondition {

    private static final Logger LOG = I18nLogger.getLogger(StringMatchesCondition.class);
    private final JSONPointer thePointer;
    private final Pattern thePattern;

    /**
     * Constructor.
     *
     * @param pointer       The JSON pointer within the CBOR blobs to check.
     * @param pattern       The regular expression to check against.
     *
     * @throws InvalidProcessException
     *         If the regex pattern provided isn't valid.
     */
    public StringMatchesCondition(
            JSONPointer pointer,
            String pattern) throws InvalidProcessException {
        super(Operator.MATCHES);
        thePointer = pointer;
        try {
            // Compiled without flags, so matching is case-sensitive.
            thePattern = Pattern.compile(pattern);
        } catch (PatternSyntaxException ex) {
            throw new InvalidProcessException(
                "'" + pattern + "' is not a valid regular expression.",
                ex);
        }
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            // matches() needs the whole string to match: pattern ab fails on xaby, where find()
            // would succeed. A Matcher is made per call because a Pattern may be shared across
            // threads but a Matcher may not.
            return thePattern
                    .matcher(cursor.readScalar(thePointer).toString())
                    .matches();
        }
        catch (InvalidCborException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "{} condition failed to apply : {}",
                        this,
                        ex.getMessage());
            }
            // An unreadable field counts as no match.
            return false;
        }
    }

    @Override
    public int hashCode() {
        return
                Objects.hash(
                        this.getOperator(),
                        this.thePointer,
                        this.thePattern.pattern());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StringMatchesCondition)) {
            return false;
        }
        final StringMatchesCondition other = (StringMatchesCondition) obj;
        // The operator is always MATCHES, so pointer and pattern source suffice; Pattern has no
        // value equality of its own, hence comparing pattern() strings.
        return this.thePointer.equals(other.thePointer) &&
                this.thePattern.pattern().equals(other.thePattern.pattern());
    }

    @Override
    public String toString() {
        // Prints pointer, operator symbol and the pattern source in single quotes, in the same
        // form as StringCondition.
        return
                this.thePointer.toString() +
                " " +
                this.getOperator().getSymbol() +
                " '" +
                this.thePattern.pattern() +
                "'";
    }
}
