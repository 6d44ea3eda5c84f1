/*
 * Contract for a callable that evaluates a parse node against context.
 */
package hapl;

import ldom.Node;

import parse.ParseNode;

public interface Function {
   public Result call(ParseNode node, Node contextNode, int position, int size, Logger logger);
}
