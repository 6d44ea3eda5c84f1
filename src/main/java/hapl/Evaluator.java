/*
 * Contract for checking a document tree and evaluating parse nodes against context.
 */
package hapl;

import ldom.Node;

import parse.ParseNode;

public interface Evaluator {
   public void validate(Node document, Logger logger);
   public Result eval(ParseNode node, Node contextNode, int position, int size, Logger logger);
}
