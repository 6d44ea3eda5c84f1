/*
 * Declares navigation along a query from one node or an ordered node set, and predicate filtering
 * of a node set, with errors logged.
 */
package hapl;

import java.util.NavigableSet;

import ldom.Node;

import parse.ParseNode;

public interface Navigator {
	
	public Result         navigate(ParseNode query, Node node,            boolean forceDescendant, Logger errors);
	public Result         navigate(ParseNode query, NavigableSet<Node> s, boolean forceDescendant, Logger errors);
	public NavigableSet<Node>   filter(ParseNode query, int start, NavigableSet<Node> s, Logger errors);

}
