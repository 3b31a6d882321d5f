/*
 * Runs a fixed sequence of statements against a source cursor. The statements are tried in order,
 * and the first non-null result is returned. Because an IfStatement returns null when its
 * condition is false, a list of if and elsif statements followed by an optional unconditional
 * chain behaves like an if, elseif, else ladder. Equality and hashing compare the statements
 * element by element, and toString rebuilds that ladder as text.
 */
package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.cbor.index.CborIndex.Cursor;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Process that runs its statements in order, returning the result of the
 * first statement that produces one.
 * <p>
 * Immutable.
 */
@ThreadSafe
public final class TopicViewProcessImpl implements TopicViewProcess {
    
    private static final Logger LOG = I18nLogger.getLogger(TopicViewProcessImpl.class);

    private final Statement[] theStatements;
    
    /**
     * Constructor.
     * 
     * @param statements list of statements
     */
    public TopicViewProcessImpl(List<Statement> statements) {
        // The list is copied into an array, so later changes to the caller's list do not alter
        // this process.
        theStatements = new Statement[statements.size()];
        statements.toArray(theStatements);
    }

    @Override
    public Cursor execute(Cursor before) {
        for (Statement statement : theStatements) {
            // Every statement gets the original input, not the output of an earlier statement, so
            // at most one statement produces the returned result.
            Cursor result = statement.process(before);
            if (result != null) {
                return result;
            }
        }
        
        // A null return means no condition matched and there was no unconditional chain.
        LOG.debug("No statements executed");
        return null;
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(theStatements);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (!(obj instanceof TopicViewProcessImpl)) {
            return false;
        }
        
        TopicViewProcessImpl other = (TopicViewProcessImpl) obj;
        return Arrays.equals(theStatements, other.theStatements);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        boolean foundIf = false;
        for (Statement statement : theStatements) {
            
            // The first IfStatement prints as "if" and each later one as "elseif". A chain that
            // follows an if prints as "else", while a chain that stands alone prints with no
            // keyword.
            if (statement instanceof IfStatement) {
                if (foundIf) {
                    sb.append(" elseif ");
                } else {
                    foundIf = true;
                    sb.append("if ");
                }
                IfStatement ifStatement = (IfStatement) statement;
                sb.append(ifStatement.toString());
            } else {
                if (foundIf) {
                    sb.append(" else ");
                }
                sb.append(statement);
            }
        }
        
        return sb.toString();
    }
    
}
