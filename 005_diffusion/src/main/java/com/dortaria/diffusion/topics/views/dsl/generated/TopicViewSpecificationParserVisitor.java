package com.dortaria.diffusion.topics.views.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link TopicViewSpecificationParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface TopicViewSpecificationParserVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#specification}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSpecification(TopicViewSpecificationParser.SpecificationContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#source}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSource(TopicViewSpecificationParser.SourceContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#server}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitServer(TopicViewSpecificationParser.ServerContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#sourceKey}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSourceKey(TopicViewSpecificationParser.SourceKeyContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#insertionKey}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInsertionKey(TopicViewSpecificationParser.InsertionKeyContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#defaultValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefaultValue(TopicViewSpecificationParser.DefaultValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#patchString}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPatchString(TopicViewSpecificationParser.PatchStringContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#fromClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFromClause(TopicViewSpecificationParser.FromClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#pathMapping}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPathMapping(TopicViewSpecificationParser.PathMappingContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#pathTemplate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPathTemplate(TopicViewSpecificationParser.PathTemplateContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#directive}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDirective(TopicViewSpecificationParser.DirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#pathDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPathDirective(TopicViewSpecificationParser.PathDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#scalarDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScalarDirective(TopicViewSpecificationParser.ScalarDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#expandDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpandDirective(TopicViewSpecificationParser.ExpandDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#defaultClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefaultClause(TopicViewSpecificationParser.DefaultClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#transformClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTransformClause(TopicViewSpecificationParser.TransformClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#insert}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInsert(TopicViewSpecificationParser.InsertContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#patch}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPatch(TopicViewSpecificationParser.PatchContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#process}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcess(TopicViewSpecificationParser.ProcessContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#optionClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOptionClause(TopicViewSpecificationParser.OptionClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#delay}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDelay(TopicViewSpecificationParser.DelayContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#preserve}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPreserve(TopicViewSpecificationParser.PreserveContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#properties}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProperties(TopicViewSpecificationParser.PropertiesContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#propertyMapping}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPropertyMapping(TopicViewSpecificationParser.PropertyMappingContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#separator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSeparator(TopicViewSpecificationParser.SeparatorContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#topicType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTopicType(TopicViewSpecificationParser.TopicTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#topicTypeName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTopicTypeName(TopicViewSpecificationParser.TopicTypeNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#throttle}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitThrottle(TopicViewSpecificationParser.ThrottleContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#throttleCount}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitThrottleCount(TopicViewSpecificationParser.ThrottleCountContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#timeUnit}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimeUnit(TopicViewSpecificationParser.TimeUnitContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#timeUnits}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimeUnits(TopicViewSpecificationParser.TimeUnitsContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#duration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDuration(TopicViewSpecificationParser.DurationContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#valueMapping}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValueMapping(TopicViewSpecificationParser.ValueMappingContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#valueTemplate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValueTemplate(TopicViewSpecificationParser.ValueTemplateContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#valueDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValueDirective(TopicViewSpecificationParser.ValueDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#processTemplate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcessTemplate(TopicViewSpecificationParser.ProcessTemplateContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#processString}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcessString(TopicViewSpecificationParser.ProcessStringContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewSpecificationParser#string}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString(TopicViewSpecificationParser.StringContext ctx);
}
