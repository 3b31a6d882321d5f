/*
 * Gives a visitor for topic removal policy parse trees in which every visit method only descends
 * into the node's children through AbstractParseTreeVisitor.visitChildren. Calling visit(tree)
 * dispatches each node to the method for its context type. A subclass therefore overrides the
 * nodes that should produce a value of type T and inherits plain descent elsewhere.
 */
package com.dortaria.diffusion.topics.removal.dsl.generated;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link TopicRemovalPolicyVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
@SuppressWarnings("all")
public class TopicRemovalPolicyBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements TopicRemovalPolicyVisitor<T> {
	/**
	 * visitChildren starts from defaultResult(), which is null unless overridden, visits children
	 * left to right and keeps aggregateResult(previous, childResult), which by default is just the
	 * child's result. So children yielding 1, null and 7 give 7, and a node whose last child is a
	 * token gives null.
	 */
	@Override public T visitStatement(TopicRemovalPolicyParser.StatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitCondition(TopicRemovalPolicyParser.ConditionContext ctx) { return visitChildren(ctx); }
	@Override public T visitIntersect(TopicRemovalPolicyParser.IntersectContext ctx) { return visitChildren(ctx); }
	@Override public T visitIntersectOrIntersect(TopicRemovalPolicyParser.IntersectOrIntersectContext ctx) { return visitChildren(ctx); }
	@Override public T visitUnionOrIntersect(TopicRemovalPolicyParser.UnionOrIntersectContext ctx) { return visitChildren(ctx); }
	/**
	 * An override that neither calls visitChildren nor visits its children stops descent at that
	 * node, so criteria nested below it are never reached.
	 */
	@Override public T visitCriterionAndCriterion(TopicRemovalPolicyParser.CriterionAndCriterionContext ctx) { return visitChildren(ctx); }
	@Override public T visitCriterionAndUnion(TopicRemovalPolicyParser.CriterionAndUnionContext ctx) { return visitChildren(ctx); }
	@Override public T visitIntersectAndCriterion(TopicRemovalPolicyParser.IntersectAndCriterionContext ctx) { return visitChildren(ctx); }
	@Override public T visitSingleCriterion(TopicRemovalPolicyParser.SingleCriterionContext ctx) { return visitChildren(ctx); }
	@Override public T visitBraces(TopicRemovalPolicyParser.BracesContext ctx) { return visitChildren(ctx); }
	@Override public T visitTimeAfter(TopicRemovalPolicyParser.TimeAfterContext ctx) { return visitChildren(ctx); }
	@Override public T visitSubscriptionsLessThan(TopicRemovalPolicyParser.SubscriptionsLessThanContext ctx) { return visitChildren(ctx); }
	@Override public T visitNoUpdates(TopicRemovalPolicyParser.NoUpdatesContext ctx) { return visitChildren(ctx); }
	@Override public T visitNoSessionHas(TopicRemovalPolicyParser.NoSessionHasContext ctx) { return visitChildren(ctx); }
	@Override public T visitThisSessionCloses(TopicRemovalPolicyParser.ThisSessionClosesContext ctx) { return visitChildren(ctx); }
	@Override public T visitForAfter(TopicRemovalPolicyParser.ForAfterContext ctx) { return visitChildren(ctx); }
	@Override public T visitOptionalForAfter(TopicRemovalPolicyParser.OptionalForAfterContext ctx) { return visitChildren(ctx); }
	@Override public T visitTime(TopicRemovalPolicyParser.TimeContext ctx) { return visitChildren(ctx); }
	@Override public T visitForPeriod(TopicRemovalPolicyParser.ForPeriodContext ctx) { return visitChildren(ctx); }
	@Override public T visitAfterPeriod(TopicRemovalPolicyParser.AfterPeriodContext ctx) { return visitChildren(ctx); }
	@Override public T visitSubscriptions(TopicRemovalPolicyParser.SubscriptionsContext ctx) { return visitChildren(ctx); }
	@Override public T visitSessionCriteria(TopicRemovalPolicyParser.SessionCriteriaContext ctx) { return visitChildren(ctx); }
	/**
	 * To combine several children, such as both sides of an AND label, override aggregateResult or
	 * the labeled method itself rather than relying on the last-child result.
	 */
	@Override public T visitRemoveSelector(TopicRemovalPolicyParser.RemoveSelectorContext ctx) { return visitChildren(ctx); }
}
