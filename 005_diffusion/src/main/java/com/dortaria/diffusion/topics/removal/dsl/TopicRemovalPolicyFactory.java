package com.dortaria.diffusion.topics.removal.dsl;

/**
 * A factory able to create topic removal policies.
 *
 * @param <P> base type of the {@link Policy}
 * @param <C> base type of the {@link PolicyCondition}
 *
 */
public interface TopicRemovalPolicyFactory<P extends TopicRemovalPolicyFactory.Policy,
    C extends TopicRemovalPolicyFactory.PolicyCondition> {

    /**
     * Construct a topic removal policy from a {@link PolicyCondition}.
     * <P>
     * @param policyCondition the {@link PolicyCondition} that must be
     * satisfied before removing the topic
     * @param removeSelector the selector specifying the topic(s) to be
     * deleted. Can be <em>null</em>.
     * @return a new {@link Policy}.
     * @throws TopicRemovalPolicyFactoryException if the arguments
     * supplied do not constitute a valid policy or condition
     */
    public P policy(C policyCondition, String removeSelector)
        throws TopicRemovalPolicyFactoryException;

    /**
     * Construct a time-after condition.
     *
     * @param time the time (UTC epoch) to compare with. The current time must
     * be <b>after</b> this time for the condition to pass.
     * @return the {@link PolicyCondition} for the topic removal policy
     * @throws TopicRemovalPolicyFactoryException if a condition cannot be constructed
     * from the specified time
     */
    public C timeAfter(long time) throws TopicRemovalPolicyFactoryException;

    /**
     * Construct a time-after condition.
     *
     * @param timeExpression a String describing the date/time to compare
     * with. The current time must be <b>after</b> this time for the condition
     * to pass.
     * @return the {@link PolicyCondition} for the topic removal policy
     * @throws TopicRemovalPolicyFactoryException if the date/time text cannot be parsed
     */
    public C timeAfter(String timeExpression)
        throws TopicRemovalPolicyFactoryException;

    /**
     * Construct a subscriptions-less-than condition.
     *
     * @param threshold the subscription threshold that must not be exceeded
     * to satisfy the condition
     * @param local only consider subscription sessions that are local to
     * this server
     * @param forPeriodSecs the period for which the subscriptions must be
     * below the threshold to satisfy the condition. If zero, the condition is
     * immediately true.
     * @param afterPeriodSecs the amount of time after the topic was last
     * updated that this condition requires to pass
     * @return the {@link PolicyCondition} for the topic removal policy
     * @throws TopicRemovalPolicyFactoryException if a condition cannot be constructed
     * from the arguments
     */
    public C subscriptionsLessThan(
        int threshold,
        boolean local,
        int forPeriodSecs,
        int afterPeriodSecs) throws TopicRemovalPolicyFactoryException;

    /**
     * Construct a no-updates condition.
     *
     * @param forPeriodSecs the period for which the topic must have not been
     * updated to satisfy the condition. If zero, the condition is immediately
     * true.
     * @param afterPeriodSecs the amount of time after the topic was last
     * updated that this condition requires to pass
     *
     * @return the {@link PolicyCondition} for the topic removal policy
     * @throws TopicRemovalPolicyFactoryException if a condition cannot be constructed
     * from the arguments
     */
    public C noUpdates(int forPeriodSecs, int afterPeriodSecs)
        throws TopicRemovalPolicyFactoryException;

    /**
     * Construct a no-sessions condition.
     *
     * @param sessionCriteria the selector defining which session properties are of
     * interest to attempt to evaluate a condition. Can be the empty String.
     * @param local only consider sessions local to this server
     * @param forPeriodSecs the period for which sessions matching
     * {@code sessionCriteria} must have not subscribed to the topic to satisfy
     * the condition. If zero, the condition is immediately true.
     * @param afterPeriodSecs the amount of time after the topic was last
     * updated that this condition requires to pass
     * @return the {@link PolicyCondition} for the topic removal policy
     * @throws TopicRemovalPolicyFactoryException if a condition cannot be constructed
     * from the specified sessionCriteria or periods
     */
    public C noSessionHas(
        String sessionCriteria,
        boolean local,
        int forPeriodSecs,
        int afterPeriodSecs) throws TopicRemovalPolicyFactoryException;

    /**
     * Construct an AND condition.
     *
     * @param left the operand on the left of the AND
     * @param right the operand on the right of the AND
     * @return the {@link PolicyCondition} for the topic removal policy
     * @throws TopicRemovalPolicyFactoryException when either operand cannot be supported
     * such that an AND condition can be constructed
     */
    public C and(C left, C right) throws TopicRemovalPolicyFactoryException;

    /**
     * Construct an OR condition.
     *
     * @param left the operand on the left of the OR
     * @param right the operand on the right of the OR
     * @return the {@link PolicyCondition} for the topic removal policy
     * @throws TopicRemovalPolicyFactoryException when either operand cannot be supported
     * such that an OR condition can be constructed
     */
    public C or(C left, C right) throws TopicRemovalPolicyFactoryException;

    /**
     * A topic removal policy.
     */
    public interface Policy {
    }

    /**
     * A condition forming part of a topic removal policy.
     * <P>
     * Will be either itself or a combination of simpler conditions.
     */
    public interface PolicyCondition {
    }
}
