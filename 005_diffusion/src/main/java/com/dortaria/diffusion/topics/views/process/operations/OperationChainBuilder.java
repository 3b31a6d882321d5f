/*
 * Collects operations in order and picks the chain type that will run them. The add method makes a
 * continue stand alone: at most one, with nothing before or after it. The build method returns the
 * shared continue chain for a continue or an empty list. It returns a dynamic chain if any
 * operation must be computed from data, and otherwise a static chain whose patch is compiled once.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * A builder for creating new {@link OperationChain} instances.
 */
@NotThreadSafe
public final class OperationChainBuilder {

    private final List<Operation> theOperations;
    /**
     * True once a continue has been added; any later addition is then refused.
     */
    private boolean isContinue;

    /**
     * Constructor.
     */
    public OperationChainBuilder() {
        theOperations = new ArrayList<>();
        isContinue = false;
    }

    /**
     * Adds a new Operation to this chain.
     *
     * @param operation the operation to add
     * @return This builder.
     */
    public OperationChainBuilder add(Operation operation) throws InvalidProcessException {
        if (operation instanceof ContinueOperation) {
            if (isContinue) {
                throw new InvalidProcessException("Duplicate continue operation");
            } else if (!theOperations.isEmpty()) {
                throw new InvalidProcessException("Continue may not be specified with other operations");
            }
            theOperations.add(operation);
            isContinue = true;
        } else {
            if (isContinue) {
                throw new InvalidProcessException("Operations may not be specified after a continue");
            }
            theOperations.add(operation);
        }
        return this;
    }

    /**
     * Builds the operation chain.
     *
     * @return The {@link OperationChain}.
     */
    public OperationChain build(JSONPatcher patcher) {
        // An empty builder behaves as a continue and leaves the data unchanged.
        if (isContinue || theOperations.isEmpty()) {
            return ContinueOperationChain.INSTANCE;
        } else {
            Operation[] operations = new Operation[theOperations.size()];
            theOperations.toArray(operations);
            boolean isDynamic = false;
            // One dynamic operation is enough to make the whole chain dynamic, since its patch
            // text can then only be built per call.
            for (Operation operation : operations) {
                if (operation instanceof DynamicOperation) {
                    isDynamic = true;
                    break;
                }
            }
            if (isDynamic) {
                return new DynamicOperationChain(patcher, operations);
            } else {
                // The constructor throws IllegalArgumentException if the fixed patch does not
                // compile.
                return new StaticOperationChain(patcher, operations);
            }
        }
    }
}
