package com.dortaria.diffusion.topics.views.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link TopicViewSpecificationParser}.
 */
public interface TopicViewSpecificationParserListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#specification}.
	 * @param ctx the parse tree
	 */
	void enterSpecification(TopicViewSpecificationParser.SpecificationContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#specification}.
	 * @param ctx the parse tree
	 */
	void exitSpecification(TopicViewSpecificationParser.SpecificationContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#source}.
	 * @param ctx the parse tree
	 */
	void enterSource(TopicViewSpecificationParser.SourceContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#source}.
	 * @param ctx the parse tree
	 */
	void exitSource(TopicViewSpecificationParser.SourceContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#server}.
	 * @param ctx the parse tree
	 */
	void enterServer(TopicViewSpecificationParser.ServerContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#server}.
	 * @param ctx the parse tree
	 */
	void exitServer(TopicViewSpecificationParser.ServerContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#sourceKey}.
	 * @param ctx the parse tree
	 */
	void enterSourceKey(TopicViewSpecificationParser.SourceKeyContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#sourceKey}.
	 * @param ctx the parse tree
	 */
	void exitSourceKey(TopicViewSpecificationParser.SourceKeyContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#insertionKey}.
	 * @param ctx the parse tree
	 */
	void enterInsertionKey(TopicViewSpecificationParser.InsertionKeyContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#insertionKey}.
	 * @param ctx the parse tree
	 */
	void exitInsertionKey(TopicViewSpecificationParser.InsertionKeyContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#defaultValue}.
	 * @param ctx the parse tree
	 */
	void enterDefaultValue(TopicViewSpecificationParser.DefaultValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#defaultValue}.
	 * @param ctx the parse tree
	 */
	void exitDefaultValue(TopicViewSpecificationParser.DefaultValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#patchString}.
	 * @param ctx the parse tree
	 */
	void enterPatchString(TopicViewSpecificationParser.PatchStringContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#patchString}.
	 * @param ctx the parse tree
	 */
	void exitPatchString(TopicViewSpecificationParser.PatchStringContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#fromClause}.
	 * @param ctx the parse tree
	 */
	void enterFromClause(TopicViewSpecificationParser.FromClauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#fromClause}.
	 * @param ctx the parse tree
	 */
	void exitFromClause(TopicViewSpecificationParser.FromClauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#pathMapping}.
	 * @param ctx the parse tree
	 */
	void enterPathMapping(TopicViewSpecificationParser.PathMappingContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#pathMapping}.
	 * @param ctx the parse tree
	 */
	void exitPathMapping(TopicViewSpecificationParser.PathMappingContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#pathTemplate}.
	 * @param ctx the parse tree
	 */
	void enterPathTemplate(TopicViewSpecificationParser.PathTemplateContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#pathTemplate}.
	 * @param ctx the parse tree
	 */
	void exitPathTemplate(TopicViewSpecificationParser.PathTemplateContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#directive}.
	 * @param ctx the parse tree
	 */
	void enterDirective(TopicViewSpecificationParser.DirectiveContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#directive}.
	 * @param ctx the parse tree
	 */
	void exitDirective(TopicViewSpecificationParser.DirectiveContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#pathDirective}.
	 * @param ctx the parse tree
	 */
	void enterPathDirective(TopicViewSpecificationParser.PathDirectiveContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#pathDirective}.
	 * @param ctx the parse tree
	 */
	void exitPathDirective(TopicViewSpecificationParser.PathDirectiveContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#scalarDirective}.
	 * @param ctx the parse tree
	 */
	void enterScalarDirective(TopicViewSpecificationParser.ScalarDirectiveContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#scalarDirective}.
	 * @param ctx the parse tree
	 */
	void exitScalarDirective(TopicViewSpecificationParser.ScalarDirectiveContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#expandDirective}.
	 * @param ctx the parse tree
	 */
	void enterExpandDirective(TopicViewSpecificationParser.ExpandDirectiveContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#expandDirective}.
	 * @param ctx the parse tree
	 */
	void exitExpandDirective(TopicViewSpecificationParser.ExpandDirectiveContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#defaultClause}.
	 * @param ctx the parse tree
	 */
	void enterDefaultClause(TopicViewSpecificationParser.DefaultClauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#defaultClause}.
	 * @param ctx the parse tree
	 */
	void exitDefaultClause(TopicViewSpecificationParser.DefaultClauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#transformClause}.
	 * @param ctx the parse tree
	 */
	void enterTransformClause(TopicViewSpecificationParser.TransformClauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#transformClause}.
	 * @param ctx the parse tree
	 */
	void exitTransformClause(TopicViewSpecificationParser.TransformClauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#insert}.
	 * @param ctx the parse tree
	 */
	void enterInsert(TopicViewSpecificationParser.InsertContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#insert}.
	 * @param ctx the parse tree
	 */
	void exitInsert(TopicViewSpecificationParser.InsertContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#patch}.
	 * @param ctx the parse tree
	 */
	void enterPatch(TopicViewSpecificationParser.PatchContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#patch}.
	 * @param ctx the parse tree
	 */
	void exitPatch(TopicViewSpecificationParser.PatchContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#process}.
	 * @param ctx the parse tree
	 */
	void enterProcess(TopicViewSpecificationParser.ProcessContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#process}.
	 * @param ctx the parse tree
	 */
	void exitProcess(TopicViewSpecificationParser.ProcessContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#optionClause}.
	 * @param ctx the parse tree
	 */
	void enterOptionClause(TopicViewSpecificationParser.OptionClauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#optionClause}.
	 * @param ctx the parse tree
	 */
	void exitOptionClause(TopicViewSpecificationParser.OptionClauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#delay}.
	 * @param ctx the parse tree
	 */
	void enterDelay(TopicViewSpecificationParser.DelayContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#delay}.
	 * @param ctx the parse tree
	 */
	void exitDelay(TopicViewSpecificationParser.DelayContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#preserve}.
	 * @param ctx the parse tree
	 */
	void enterPreserve(TopicViewSpecificationParser.PreserveContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#preserve}.
	 * @param ctx the parse tree
	 */
	void exitPreserve(TopicViewSpecificationParser.PreserveContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#properties}.
	 * @param ctx the parse tree
	 */
	void enterProperties(TopicViewSpecificationParser.PropertiesContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#properties}.
	 * @param ctx the parse tree
	 */
	void exitProperties(TopicViewSpecificationParser.PropertiesContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#propertyMapping}.
	 * @param ctx the parse tree
	 */
	void enterPropertyMapping(TopicViewSpecificationParser.PropertyMappingContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#propertyMapping}.
	 * @param ctx the parse tree
	 */
	void exitPropertyMapping(TopicViewSpecificationParser.PropertyMappingContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#separator}.
	 * @param ctx the parse tree
	 */
	void enterSeparator(TopicViewSpecificationParser.SeparatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#separator}.
	 * @param ctx the parse tree
	 */
	void exitSeparator(TopicViewSpecificationParser.SeparatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#topicType}.
	 * @param ctx the parse tree
	 */
	void enterTopicType(TopicViewSpecificationParser.TopicTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#topicType}.
	 * @param ctx the parse tree
	 */
	void exitTopicType(TopicViewSpecificationParser.TopicTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#topicTypeName}.
	 * @param ctx the parse tree
	 */
	void enterTopicTypeName(TopicViewSpecificationParser.TopicTypeNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#topicTypeName}.
	 * @param ctx the parse tree
	 */
	void exitTopicTypeName(TopicViewSpecificationParser.TopicTypeNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#throttle}.
	 * @param ctx the parse tree
	 */
	void enterThrottle(TopicViewSpecificationParser.ThrottleContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#throttle}.
	 * @param ctx the parse tree
	 */
	void exitThrottle(TopicViewSpecificationParser.ThrottleContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#throttleCount}.
	 * @param ctx the parse tree
	 */
	void enterThrottleCount(TopicViewSpecificationParser.ThrottleCountContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#throttleCount}.
	 * @param ctx the parse tree
	 */
	void exitThrottleCount(TopicViewSpecificationParser.ThrottleCountContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#timeUnit}.
	 * @param ctx the parse tree
	 */
	void enterTimeUnit(TopicViewSpecificationParser.TimeUnitContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#timeUnit}.
	 * @param ctx the parse tree
	 */
	void exitTimeUnit(TopicViewSpecificationParser.TimeUnitContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#timeUnits}.
	 * @param ctx the parse tree
	 */
	void enterTimeUnits(TopicViewSpecificationParser.TimeUnitsContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#timeUnits}.
	 * @param ctx the parse tree
	 */
	void exitTimeUnits(TopicViewSpecificationParser.TimeUnitsContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#duration}.
	 * @param ctx the parse tree
	 */
	void enterDuration(TopicViewSpecificationParser.DurationContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#duration}.
	 * @param ctx the parse tree
	 */
	void exitDuration(TopicViewSpecificationParser.DurationContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#valueMapping}.
	 * @param ctx the parse tree
	 */
	void enterValueMapping(TopicViewSpecificationParser.ValueMappingContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#valueMapping}.
	 * @param ctx the parse tree
	 */
	void exitValueMapping(TopicViewSpecificationParser.ValueMappingContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#valueTemplate}.
	 * @param ctx the parse tree
	 */
	void enterValueTemplate(TopicViewSpecificationParser.ValueTemplateContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#valueTemplate}.
	 * @param ctx the parse tree
	 */
	void exitValueTemplate(TopicViewSpecificationParser.ValueTemplateContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#valueDirective}.
	 * @param ctx the parse tree
	 */
	void enterValueDirective(TopicViewSpecificationParser.ValueDirectiveContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#valueDirective}.
	 * @param ctx the parse tree
	 */
	void exitValueDirective(TopicViewSpecificationParser.ValueDirectiveContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#processTemplate}.
	 * @param ctx the parse tree
	 */
	void enterProcessTemplate(TopicViewSpecificationParser.ProcessTemplateContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#processTemplate}.
	 * @param ctx the parse tree
	 */
	void exitProcessTemplate(TopicViewSpecificationParser.ProcessTemplateContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#processString}.
	 * @param ctx the parse tree
	 */
	void enterProcessString(TopicViewSpecificationParser.ProcessStringContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#processString}.
	 * @param ctx the parse tree
	 */
	void exitProcessString(TopicViewSpecificationParser.ProcessStringContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewSpecificationParser#string}.
	 * @param ctx the parse tree
	 */
	void enterString(TopicViewSpecificationParser.StringContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewSpecificationParser#string}.
	 * @param ctx the parse tree
	 */
	void exitString(TopicViewSpecificationParser.StringContext ctx);
}
