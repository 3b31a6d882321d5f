package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.cbor.index.CborIndex.Cursor;
import com.dortaria.diffusion.topics.views.process.conditions.Condition;
import com.dortaria.diffusion.topics.views.process.operations.OperationChain;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A process if statement that tests a condition against the source value. If the condition is true the contained
 * operations are invoked.
 * <P>
 * Immutable.
 */
@Immutable
public final class IfStatement implements Statement {

    private final Condition theCondition;
    private final OperationChain theOperations;
    
    /**
     * Constructor.
     * 
     * @param condition the condition
     * @param operations the operations to execute if condition is true
     */
    public IfStatement(Condition condition, OperationChain operations) {
        theCondition = condition;
        theOperations = operations;
    }
    
    @Override
    public Cursor process(Cursor cursor) {
        // A false condition yields null so the enclosing process moves on to the next statement. A
        // true condition returns the chain's own result, which may also be null.
        if (theCondition.isTrue(cursor)) {
            return theOperations.process(cursor);
        }
        return null;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(theCondition, theOperations);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (!(obj instanceof IfStatement)) {
            return false;
        }
        
        IfStatement other = (IfStatement) obj;
        return theCondition.equals(other.theCondition)
            && theOperations.equals(other.theOperations);
    }
    
    @Override
    public String toString() {
        // The condition is wrapped in quotes and followed by the operations. TopicViewProcessImpl
        // adds the "if" or "elseif" keyword in front.
        return "\"" + theCondition + "\" " + theOperations;
    }

}
