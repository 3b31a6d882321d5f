package com.dortaria.diffusion.server.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link TestGrammarParser}.
 */
public interface TestGrammarListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link TestGrammarParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterExpression(TestGrammarParser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link TestGrammarParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitExpression(TestGrammarParser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link TestGrammarParser#last}.
	 * @param ctx the parse tree
	 */
	void enterLast(TestGrammarParser.LastContext ctx);
	/**
	 * Exit a parse tree produced by {@link TestGrammarParser#last}.
	 * @param ctx the parse tree
	 */
	void exitLast(TestGrammarParser.LastContext ctx);
	/**
	 * Enter a parse tree produced by {@link TestGrammarParser#limit}.
	 * @param ctx the parse tree
	 */
	void enterLimit(TestGrammarParser.LimitContext ctx);
	/**
	 * Exit a parse tree produced by {@link TestGrammarParser#limit}.
	 * @param ctx the parse tree
	 */
	void exitLimit(TestGrammarParser.LimitContext ctx);
}
