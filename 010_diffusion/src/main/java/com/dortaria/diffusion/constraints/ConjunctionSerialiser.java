/*
 * Serialises a tree of conjunctions as one flat collection of its leaf constraints, each written
 * by the shared update constraint serialiser, and rebuilds a tree from that collection on read.
 * expand walks left before right, so leaves keep their left-to-right order. A disjunction anywhere
 * in the tree makes the write fail with an IOException. The rebuilt tree lists the same leaves in
 * the same order, but its nesting follows createNestedConjunction rather than the shape that was
 * written.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * @see Conjunction
 */
@Immutable
final class ConjunctionSerialiser extends AbstractSerialiser<Conjunction> {

    private final UpdateConstraintSerialiser constraintSerialiser;

    ConjunctionSerialiser(UpdateConstraintSerialiser constraintSerialiser) {
        this.constraintSerialiser = constraintSerialiser;
    }

    @Override
    public void write(OutputStream out, Conjunction value) throws IOException {
        List<UpdateConstraint> constraintList = new ArrayList<>();
        expand(value, constraintList);
        writeCollection(out, constraintSerialiser, constraintList);
    }

    /**
     * Flatten nested conjunctions into a list of their constraints.
     */
    private static void expand(
            UpdateConstraint constraint,
            List<UpdateConstraint> constraint_list) throws IOException {

        if (constraint instanceof Conjunction) {
            Conjunction conjunction = (Conjunction) constraint;
            expand(conjunction.getLeft(), constraint_list);
            expand(conjunction.getRight(), constraint_list);
        }
        else if (constraint instanceof Disjunction) {
            throw new IOException("Disjunction not supported");
        }
        else {
            constraint_list.add(constraint);
        }
    }

    @Override
    protected Conjunction readUnchecked(InputStream in) throws IOException {
        List<UpdateConstraint> constraints = readCollection(
                in,
                ArrayList<UpdateConstraint>::new,
                constraintSerialiser);

        // Rejecting fewer than two constraints guarantees that the cast below receives a
        // Conjunction, because only the single-element case returns a bare constraint.
        if (constraints.size() < 2) {
            throw new IOException(
                "At least two constraints are required to create a nested conjunction.");
        }

        return (Conjunction) createNestedConjunction(constraints);
    }

    /**
     * Create a nested conjunction for the given constraint list.
     */
    private static UpdateConstraint createNestedConjunction(List<UpdateConstraint> constraints) {
        // Pairs the first two constraints and nests the rest on the right: [a, b, c, d, e] becomes
        // Conjunction(Conjunction(a, b), Conjunction(Conjunction(c, d), e)).
        if (constraints.size() == 2) {
            return new Conjunction(constraints.get(0), constraints.get(1));
        }

        if (constraints.size() > 2) {
            UpdateConstraint firstConstraint = constraints.get(0);
            UpdateConstraint secondConstraint = constraints.get(1);
            // subList is a view, so the recursion walks the original list without copying it.
            List<UpdateConstraint> remainingConstraints = constraints.subList(
                2,
                constraints.size());
            UpdateConstraint nestedConjunction = createNestedConjunction(remainingConstraints);

            return new Conjunction(
                new Conjunction(firstConstraint, secondConstraint),
                nestedConjunction);
        }

        // 1 constraint, no conjunction to make.
        return constraints.get(0);
    }
}
