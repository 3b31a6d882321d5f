/*
 * Collects the statements of a process in order and checks how they are arranged. IfStatements may
 * be added freely until an OperationChain arrives; after that, nothing else may be added, so at
 * most one chain exists and it is always last. build refuses an empty list and hands the
 * statements to TopicViewProcessImpl.
 */
package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.topics.views.process.operations.OperationChain;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder to construct process.
 * <P>
 * Not-thread safe.
 */
@NotThreadSafe
public final class TopicViewProcessBuilder {

    private final List<Statement> theStatements = new ArrayList<>();
    /**
     * Becomes true once a chain has been added. Every later add then throws, whatever kind of
     * statement it is.
     */
    private boolean hasOperationChain = false;

    /**
     * Add a process statement.
     * @param statement statement
     * @return same builder
     */
    public TopicViewProcessBuilder add(Statement statement) {
        if (statement instanceof OperationChain) {
            if (hasOperationChain) {
                throw new IllegalStateException("Duplicate operations(s) in process");
            }
            theStatements.add(statement);
            hasOperationChain = true;
        } else {
            // For example, adding if, then ops, then another if fails at the third add.
            if (hasOperationChain) {
                throw new IllegalStateException("Operations(s) must be the last statement in a process");
            }
            theStatements.add(statement);
        }
        
        return this;
    }
    
    /**
     * Creates process.
     * @return process
     */
    public TopicViewProcess build() {
        // An empty process could never produce a result, so it is rejected here.
        if (theStatements.isEmpty()) {
            throw new IllegalStateException("Process clause is empty");
        }
        
        return new TopicViewProcessImpl(theStatements);
    }
    
}
