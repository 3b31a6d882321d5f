package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Session;

/**
 * Interface representing a condition on topic values used by topic updaters to determine whether an update is
 * accepted.
 */
public interface UpdateConstraint {

    /**
     * Create a new {@link UpdateConstraint} that is the logical AND of this and another {@link UpdateConstraint}.
     * @param other - The other {@link UpdateConstraint} to be conjoined with this {@link UpdateConstraint}.
     * @return a constraint that is satisfied only if both this and {@code other} are satisfied.
     */
    UpdateConstraint and(UpdateConstraint other);

    /**
     * Create a new {@link UpdateConstraint} that is the logical OR of this and another {@link UpdateConstraint}.
     * @param other - The other {@link UpdateConstraint} to be disjoined with this {@link UpdateConstraint}.
     * @return a constraint that is satisfied if either this or {@code other} is satisfied.
     */
    UpdateConstraint or(UpdateConstraint other);

    /**
     * Enumeration of operators which may be applied to a value constraint.
     *
     * The update constraint applies the selected operator to the current value
     * on the server and the provided value.<p>
     *
     * i.e. If {@link Operator#GT Operator.GT} is used and 10 is provided to
     * {@link UpdateConstraint.Factory#value(Operator, Object) Factory.value(Operator, Object)},
     * the constraint is only satisfied when <code>current</code> &gt; <code>provided</code>.
     */
    enum Operator {
        /**
         * Value is the same.
         */
        IS,
        /**
         * Value is equal to.
         */
        EQ,
        /**
         * Value is not equal to.
         */
        NE,
        /**
         * Value is greater than.
         */
        GT,
        /**
         * Value is greater than or equal to.
         */
        GE,
        /**
         * Value is less than.
         */
        LT,
        /**
         * Value is less than or equal to.
         */
        LE
    }

    /**
     * An extension of {@link UpdateConstraint} that can be used to constrain JSON topics.
     */
    interface PartialJSON extends UpdateConstraint {

        /**
         * Constraint on the value of a field in a JSON document.
         * @param fieldName - The name of the field to constrain.
         * @param type - The type of the field to constrain.
         * @param constraintValue - The value to constrain the field with.
         * @param <V> - The type of the field.
         *
         * @return The newly constructed {@link UpdateConstraint.PartialJSON} constraints.
         *
         * @deprecated use {@link #with(String, Operator, Object)}.
         */
        @Deprecated
        <V> UpdateConstraint.PartialJSON with(String fieldName, Class<V> type, V constraintValue);

        /**
         * Partial JSON constraint on the value of a field in a JSON document
         * @param fieldName - The name of the field to constrain.
         * @param operator - The operation to perform on the field.
         * @param constraintValue - The value to constrain the field with.
         *
         * @return The newly constructed {@link UpdateConstraint.PartialJSON} constraints.
         */
        UpdateConstraint.PartialJSON with(String fieldName, Operator operator, Object constraintValue);
        
        /**
         * Constraint that a field is absent from the JSON document.
         *
         * @param fieldName - The name of the field.
         *
         * @return The newly constructed {@link UpdateConstraint.PartialJSON} constraints.
         */
        UpdateConstraint.PartialJSON without(String fieldName);
    }

    /**
     * The factory for constraint methods. A constraint may be used to prevent updates if the constraint condition is
     * not satisfied.
     *
     * @see UpdateConstraint
     */
    interface Factory {
        /**
         * Constraint that requires the session lock to be held.
         *
         * @param lock - The {@link Session.SessionLock} to be held.
         *
         * @return The newly constructed {@link UpdateConstraint}.
         */
        UpdateConstraint locked(Session.SessionLock lock);

        /**
         * Constraint that compares the value to the current topic value on the server.
         *
         * @param op the relative operation to apply against the current value on the topic.
         * @param constraintValue the value being constrained.
         *
         * @return the constraint that the operator applied to the constraint value will be satisfied.
         */
        UpdateConstraint value(Operator op, Object constraintValue);

        /**
         * Constraint that compares the value to the current topic value on the server using {@link Operator#IS}.
         *
         * @param constraintValue the value being constrained.
         *
         * @return the constraint that the current value is {@code constraintValue}.
         * @throws IllegalArgumentException if {@code constraintValue} is not valid for the constraint.
         * @see Operator#IS
         */
        default UpdateConstraint value(Object constraintValue) throws IllegalArgumentException {
            // Uses IS, not EQ. They are separate Operator constants, and switching would change
            // the comparison applied to the current value on the server. This default adds no
            // checks, so the declared IllegalArgumentException can only come from value(Operator,
            // Object), and implementations need only provide that two-argument form.
            return value(Operator.IS, constraintValue);
        }

        /**
         * Constraint that the topic has no value.
         *
         * @return the constraint that no topic value exists.
         */
        UpdateConstraint noValue();

        /**
         * Constraint that the topic does not exist.
         *
         * @return the constraint that no topic exists.
         */
        UpdateConstraint noTopic();

        /**
         * Start constructing constraints on a JSON topic.
         *
         * @return a {@link UpdateConstraint.PartialJSON} which can be used to constrain a JSON topic.
         */
        PartialJSON jsonValue();
    }
}
