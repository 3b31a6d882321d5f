package com.dortaria.diffusion.topics.removal.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link TopicRemovalPolicyParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface TopicRemovalPolicyVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link TopicRemovalPolicyParser#statement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatement(TopicRemovalPolicyParser.StatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicRemovalPolicyParser#condition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCondition(TopicRemovalPolicyParser.ConditionContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicRemovalPolicyParser#intersect}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntersect(TopicRemovalPolicyParser.IntersectContext ctx);
	/**
	 * Visit a parse tree produced by the {@code intersectOrIntersect}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntersectOrIntersect(TopicRemovalPolicyParser.IntersectOrIntersectContext ctx);
	/**
	 * Visit a parse tree produced by the {@code unionOrIntersect}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnionOrIntersect(TopicRemovalPolicyParser.UnionOrIntersectContext ctx);
	/**
	 * Visit a parse tree produced by the {@code criterionAndCriterion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCriterionAndCriterion(TopicRemovalPolicyParser.CriterionAndCriterionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code criterionAndUnion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCriterionAndUnion(TopicRemovalPolicyParser.CriterionAndUnionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code intersectAndCriterion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntersectAndCriterion(TopicRemovalPolicyParser.IntersectAndCriterionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code singleCriterion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSingleCriterion(TopicRemovalPolicyParser.SingleCriterionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code braces}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBraces(TopicRemovalPolicyParser.BracesContext ctx);
	/**
	 * Visit a parse tree produced by the {@code timeAfter}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimeAfter(TopicRemovalPolicyParser.TimeAfterContext ctx);
	/**
	 * Visit a parse tree produced by the {@code subscriptionsLessThan}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubscriptionsLessThan(TopicRemovalPolicyParser.SubscriptionsLessThanContext ctx);
	/**
	 * Visit a parse tree produced by the {@code noUpdates}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNoUpdates(TopicRemovalPolicyParser.NoUpdatesContext ctx);
	/**
	 * Visit a parse tree produced by the {@code noSessionHas}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNoSessionHas(TopicRemovalPolicyParser.NoSessionHasContext ctx);
	/**
	 * Visit a parse tree produced by the {@code thisSessionCloses}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitThisSessionCloses(TopicRemovalPolicyParser.ThisSessionClosesContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicRemovalPolicyParser#forAfter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitForAfter(TopicRemovalPolicyParser.ForAfterContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicRemovalPolicyParser#optionalForAfter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOptionalForAfter(TopicRemovalPolicyParser.OptionalForAfterContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicRemovalPolicyParser#time}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTime(TopicRemovalPolicyParser.TimeContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicRemovalPolicyParser#forPeriod}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitForPeriod(TopicRemovalPolicyParser.ForPeriodContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicRemovalPolicyParser#afterPeriod}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAfterPeriod(TopicRemovalPolicyParser.AfterPeriodContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicRemovalPolicyParser#subscriptions}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubscriptions(TopicRemovalPolicyParser.SubscriptionsContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicRemovalPolicyParser#sessionCriteria}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSessionCriteria(TopicRemovalPolicyParser.SessionCriteriaContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicRemovalPolicyParser#removeSelector}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRemoveSelector(TopicRemovalPolicyParser.RemoveSelectorContext ctx);
}
