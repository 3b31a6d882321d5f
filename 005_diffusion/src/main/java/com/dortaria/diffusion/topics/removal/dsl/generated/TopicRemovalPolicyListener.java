package com.dortaria.diffusion.topics.removal.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link TopicRemovalPolicyParser}.
 */
public interface TopicRemovalPolicyListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link TopicRemovalPolicyParser#statement}.
	 * @param ctx the parse tree
	 */
	void enterStatement(TopicRemovalPolicyParser.StatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicRemovalPolicyParser#statement}.
	 * @param ctx the parse tree
	 */
	void exitStatement(TopicRemovalPolicyParser.StatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicRemovalPolicyParser#condition}.
	 * @param ctx the parse tree
	 */
	void enterCondition(TopicRemovalPolicyParser.ConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicRemovalPolicyParser#condition}.
	 * @param ctx the parse tree
	 */
	void exitCondition(TopicRemovalPolicyParser.ConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicRemovalPolicyParser#intersect}.
	 * @param ctx the parse tree
	 */
	void enterIntersect(TopicRemovalPolicyParser.IntersectContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicRemovalPolicyParser#intersect}.
	 * @param ctx the parse tree
	 */
	void exitIntersect(TopicRemovalPolicyParser.IntersectContext ctx);
	/**
	 * Enter a parse tree produced by the {@code intersectOrIntersect}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterIntersectOrIntersect(TopicRemovalPolicyParser.IntersectOrIntersectContext ctx);
	/**
	 * Exit a parse tree produced by the {@code intersectOrIntersect}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitIntersectOrIntersect(TopicRemovalPolicyParser.IntersectOrIntersectContext ctx);
	/**
	 * Enter a parse tree produced by the {@code unionOrIntersect}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterUnionOrIntersect(TopicRemovalPolicyParser.UnionOrIntersectContext ctx);
	/**
	 * Exit a parse tree produced by the {@code unionOrIntersect}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitUnionOrIntersect(TopicRemovalPolicyParser.UnionOrIntersectContext ctx);
	/**
	 * Enter a parse tree produced by the {@code criterionAndCriterion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterCriterionAndCriterion(TopicRemovalPolicyParser.CriterionAndCriterionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code criterionAndCriterion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitCriterionAndCriterion(TopicRemovalPolicyParser.CriterionAndCriterionContext ctx);
	/**
	 * Enter a parse tree produced by the {@code criterionAndUnion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterCriterionAndUnion(TopicRemovalPolicyParser.CriterionAndUnionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code criterionAndUnion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitCriterionAndUnion(TopicRemovalPolicyParser.CriterionAndUnionContext ctx);
	/**
	 * Enter a parse tree produced by the {@code intersectAndCriterion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterIntersectAndCriterion(TopicRemovalPolicyParser.IntersectAndCriterionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code intersectAndCriterion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitIntersectAndCriterion(TopicRemovalPolicyParser.IntersectAndCriterionContext ctx);
	/**
	 * Enter a parse tree produced by the {@code singleCriterion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterSingleCriterion(TopicRemovalPolicyParser.SingleCriterionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code singleCriterion}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitSingleCriterion(TopicRemovalPolicyParser.SingleCriterionContext ctx);
	/**
	 * Enter a parse tree produced by the {@code braces}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterBraces(TopicRemovalPolicyParser.BracesContext ctx);
	/**
	 * Exit a parse tree produced by the {@code braces}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitBraces(TopicRemovalPolicyParser.BracesContext ctx);
	/**
	 * Enter a parse tree produced by the {@code timeAfter}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterTimeAfter(TopicRemovalPolicyParser.TimeAfterContext ctx);
	/**
	 * Exit a parse tree produced by the {@code timeAfter}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitTimeAfter(TopicRemovalPolicyParser.TimeAfterContext ctx);
	/**
	 * Enter a parse tree produced by the {@code subscriptionsLessThan}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterSubscriptionsLessThan(TopicRemovalPolicyParser.SubscriptionsLessThanContext ctx);
	/**
	 * Exit a parse tree produced by the {@code subscriptionsLessThan}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitSubscriptionsLessThan(TopicRemovalPolicyParser.SubscriptionsLessThanContext ctx);
	/**
	 * Enter a parse tree produced by the {@code noUpdates}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterNoUpdates(TopicRemovalPolicyParser.NoUpdatesContext ctx);
	/**
	 * Exit a parse tree produced by the {@code noUpdates}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitNoUpdates(TopicRemovalPolicyParser.NoUpdatesContext ctx);
	/**
	 * Enter a parse tree produced by the {@code noSessionHas}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterNoSessionHas(TopicRemovalPolicyParser.NoSessionHasContext ctx);
	/**
	 * Exit a parse tree produced by the {@code noSessionHas}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitNoSessionHas(TopicRemovalPolicyParser.NoSessionHasContext ctx);
	/**
	 * Enter a parse tree produced by the {@code thisSessionCloses}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterThisSessionCloses(TopicRemovalPolicyParser.ThisSessionClosesContext ctx);
	/**
	 * Exit a parse tree produced by the {@code thisSessionCloses}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitThisSessionCloses(TopicRemovalPolicyParser.ThisSessionClosesContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicRemovalPolicyParser#forAfter}.
	 * @param ctx the parse tree
	 */
	void enterForAfter(TopicRemovalPolicyParser.ForAfterContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicRemovalPolicyParser#forAfter}.
	 * @param ctx the parse tree
	 */
	void exitForAfter(TopicRemovalPolicyParser.ForAfterContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicRemovalPolicyParser#optionalForAfter}.
	 * @param ctx the parse tree
	 */
	void enterOptionalForAfter(TopicRemovalPolicyParser.OptionalForAfterContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicRemovalPolicyParser#optionalForAfter}.
	 * @param ctx the parse tree
	 */
	void exitOptionalForAfter(TopicRemovalPolicyParser.OptionalForAfterContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicRemovalPolicyParser#time}.
	 * @param ctx the parse tree
	 */
	void enterTime(TopicRemovalPolicyParser.TimeContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicRemovalPolicyParser#time}.
	 * @param ctx the parse tree
	 */
	void exitTime(TopicRemovalPolicyParser.TimeContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicRemovalPolicyParser#forPeriod}.
	 * @param ctx the parse tree
	 */
	void enterForPeriod(TopicRemovalPolicyParser.ForPeriodContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicRemovalPolicyParser#forPeriod}.
	 * @param ctx the parse tree
	 */
	void exitForPeriod(TopicRemovalPolicyParser.ForPeriodContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicRemovalPolicyParser#afterPeriod}.
	 * @param ctx the parse tree
	 */
	void enterAfterPeriod(TopicRemovalPolicyParser.AfterPeriodContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicRemovalPolicyParser#afterPeriod}.
	 * @param ctx the parse tree
	 */
	void exitAfterPeriod(TopicRemovalPolicyParser.AfterPeriodContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicRemovalPolicyParser#subscriptions}.
	 * @param ctx the parse tree
	 */
	void enterSubscriptions(TopicRemovalPolicyParser.SubscriptionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicRemovalPolicyParser#subscriptions}.
	 * @param ctx the parse tree
	 */
	void exitSubscriptions(TopicRemovalPolicyParser.SubscriptionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicRemovalPolicyParser#sessionCriteria}.
	 * @param ctx the parse tree
	 */
	void enterSessionCriteria(TopicRemovalPolicyParser.SessionCriteriaContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicRemovalPolicyParser#sessionCriteria}.
	 * @param ctx the parse tree
	 */
	void exitSessionCriteria(TopicRemovalPolicyParser.SessionCriteriaContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicRemovalPolicyParser#removeSelector}.
	 * @param ctx the parse tree
	 */
	void enterRemoveSelector(TopicRemovalPolicyParser.RemoveSelectorContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicRemovalPolicyParser#removeSelector}.
	 * @param ctx the parse tree
	 */
	void exitRemoveSelector(TopicRemovalPolicyParser.RemoveSelectorContext ctx);
}
