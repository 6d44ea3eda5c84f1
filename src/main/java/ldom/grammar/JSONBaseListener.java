/*
 * Gives an empty implementation of every JSONListener callback, so a subclass can override only
 * the enter or exit hooks it needs for the main, object, members, pair, array, elements and value
 * rules and ignore the rest.
 */
package ldom.grammar;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

public class JSONBaseListener implements JSONListener {
	public void enterMain(JSONParser.MainContext ctx) {
	}


	public void exitMain(JSONParser.MainContext ctx) {
	}


	public void enterObject(JSONParser.ObjectContext ctx) {
	}


	public void exitObject(JSONParser.ObjectContext ctx) {
	}


	public void enterMembers(JSONParser.MembersContext ctx) {
	}


	public void exitMembers(JSONParser.MembersContext ctx) {
	}


	public void enterPair(JSONParser.PairContext ctx) {
	}


	public void exitPair(JSONParser.PairContext ctx) {
	}


	public void enterArray(JSONParser.ArrayContext ctx) {
	}


	public void exitArray(JSONParser.ArrayContext ctx) {
	}


	public void enterElements(JSONParser.ElementsContext ctx) {
	}


	public void exitElements(JSONParser.ElementsContext ctx) {
	}


	public void enterValue(JSONParser.ValueContext ctx) {
	}


	public void exitValue(JSONParser.ValueContext ctx) {
	}


	/**
	 * ParseTreeWalker calls this before the rule-specific enter method for each rule node, so an
	 * override here sees every rule.
	 */
	public void enterEveryRule(ParserRuleContext ctx) {
	}


	public void exitEveryRule(ParserRuleContext ctx) {
	}


	public void visitTerminal(TerminalNode node) {
	}


	/**
	 * Error nodes from parser recovery come here instead of visitTerminal, and are ignored by
	 * default.
	 */
	public void visitErrorNode(ErrorNode node) {
	}
}
