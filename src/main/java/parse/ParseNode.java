package parse;

import hapl.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/** A node in ANTLR's parse tree, stored in a smaller more convenient format */
public class ParseNode implements Iterable<ParseNode> {
	/** The parent parse node */
	private ParseNode parent = null;
	/** The children parse nodes */
	private ParseNode[] children = null;
	/** The rule index or coded value*/
	private int ruleIndex = -1;
	/** The rule class or null */
	private Class<? extends ParseTree> ruleClass = null;
	/** The production (if defined) */
	private int production = -1;
	/** The node content (only for error and terminal nodes or if defined) */
	private String content = "";
	/** The type of constraint */
	private String constraintType = null;
	
	/** Any errors and warnings encountered */
	private Logger logger = null;
	
	/** Create an empty node */
	public ParseNode() {
		parent = null;
		ruleIndex = -1;
		ruleClass = null;
		production = -1;
		content = "";
		constraintType = "";
		children = new ParseNode[1];
	}
	
	/** Make a new parse node
	 * @param parent the parent node
	 * @param ruleClass the rule class
	 * @param ruleIndex the rule index or code
	 * @param production the production
	 * @param content the content
	 * @param nc the number of child nodes to expect
	 */
	private ParseNode(ParseNode parent, Class<? extends ParseTree> ruleClass, int ruleIndex, int production, String content, String constraintType, int nc) {
		this.parent = parent;
		this.ruleIndex = ruleIndex;
		this.ruleClass = ruleClass;
		this.production = production;
		this.content = content;
		this.constraintType = constraintType;
		this.children = new ParseNode[nc];
	}
	
	/** Convert an ANTLR parse tree to a parse node tree
	 * @param n the parse tree
	 * @return the converted parse node tree
	 */
	public static ParseNode convert(ParseTree n) {
		ParseNode nn = new ParseNode();
		nn.convert(n, 0);
		ParseNode root = nn.get(0);
		root.parent = null;
		/* Carry over errors collected on the temporary holder node */
		root.setLogger(nn.logger);
		return root;
	}
	
	/** Convert a parse tree to a parse node tree
	 * @param n the parse tree
	 * @param index the index the converted tree should go at to build up
	 */
	private void convert(ParseTree n, int index) {
		int ruleIndex = -3;
		Integer ruleIndex0;
		Integer production0;
		int production = -1;
		String content = "";
		String constraintType = null;
		if(n instanceof RuleNode) {
			ruleIndex0 = Parser.getIntMethodValue(n, "getRuleIndex");
			ruleIndex = ruleIndex0 == null ? -3 : ruleIndex0;
			production0 = Parser.getIntFieldValue(n, "production");
			production = production0 == null ? 0 : production0;
			content = Parser.getStringFieldValue(n, "content");
			constraintType = Parser.getStringFieldValue(n, "constraintType");
		} else if (n instanceof ErrorNode) {
			ruleIndex = -2;
			content = ((ErrorNode)n).getText();
		} else if (n instanceof TerminalNode) {
			ruleIndex = -1;
			content = getTerminalTextANTLR(n);
		}
		int nc = n.getChildCount();
		ParseNode nn = new ParseNode(this, n.getClass(), ruleIndex, production, content, constraintType, nc);
		this.children[index] = nn;
		for(int i = 0; i < nc; i++) {
			nn.convert(n.getChild(i), i);
		}
		/* Check for syntax errors */
		int nnc = 0;
		String errorBuffer = null;
		for(int i = 0; i < nc; i++) {
			ParseNode nnn = nn.getChild(i);
			/* Check if there is an unrecognized portion */
			switch(nnn.getRuleIndex()) {
			case -2:
				/* Collect consecutive unrecognized portions into one message and drop them */
				if (errorBuffer == null) errorBuffer = "Syntax error: The parser could not recognize the following:";
				errorBuffer += " " + nnn.getContent();
				nn.children[i] = null;
				break;
			case -3:
				if(errorBuffer != null) {
					reportError(errorBuffer);
					errorBuffer = null;
				}
				reportError("Syntax error: Unknown cause");
				nn.children[i] = null;
				break;
			default:
				if(errorBuffer != null) {
					reportError(errorBuffer);
					errorBuffer = null;
				}
				nnc++;
				break;
			}
		}
		if(errorBuffer != null) {
			reportError(errorBuffer);
			errorBuffer = null;
		}
		/* Trim to remove the nulls */
		if (nnc != nc) {
			ParseNode[] newChildren = new ParseNode[nnc];
			int cc = 0;
			for(int i = 0; i < nc; i++) {
				if (nn.children[i] != null && cc < nnc) newChildren[cc++] = nn.children[i];
			}
			nn.children = newChildren;
		}
	}
	
	/** Display an ANTLR parse tree
	 * @param n the parse tree
	 * @return the display string
	 */
	public static String displayANTLR(ParseTree n) {
		StringBuilder s = new StringBuilder();
		displayANTLR(s, n, 0);
		return s.toString();
	}
	
	/** Display an ANTLR parse tree
	 * @param s the string to append the result to
	 * @param n the parse tree
	 * @param i the indentation level
	 */
	private static void displayANTLR(StringBuilder s, ParseTree n, int i) {
		for(int j = 0; j < i; j++) s.append("  ");
		/** Add class name */
		s.append(n.getClass().getName());
		int ruleIndex = -3;
		Integer ruleIndex0;
		Integer production0;
		int production = -1;
		String content = "";
		String constraintType = null;
		if(n instanceof RuleNode) {
			ruleIndex0 = Parser.getIntMethodValue(n, "getRuleIndex");
			ruleIndex = ruleIndex0 == null ? -3 : ruleIndex0;
			production0 = Parser.getIntFieldValue(n, "production");
			production = production0 == null ? 0 : production0;
			content = Parser.getStringFieldValue(n, "content");
			constraintType = Parser.getStringFieldValue(n, "constraintType");
			s.append(' ').append(ruleIndex).append('.').append(production).append(" \"").append(content).append("\" [").append(constraintType).append(']');
		} else if (n instanceof ErrorNode) {
			ruleIndex = -2;
			content = ((ErrorNode)n).getText();
			s.append(" error \"").append(content).append('"');
		} else if (n instanceof TerminalNode) {
			ruleIndex = -1;
			content = getTerminalTextANTLR(n);
			s.append(" terminal ").append(content);
		} else {
			s.append(" unknown");
		}
		s.append('\n');
		int nc = n.getChildCount();
		for(int k = 0; k < nc; k++) {
			displayANTLR(s, n.getChild(k), i + 1);
		}
	}
	
	/** Get a terminal node's text or an empty string */
	private static String getTerminalTextANTLR(ParseTree n) {
		try {
			if(!(n instanceof TerminalNode)) return "";
			Token t = ((TerminalNode)n).getSymbol();
			if(t == null) return "";
			String r = t.getText();
			if(r == null) return "";
			return r;
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** Get the root of the tree */
	public ParseNode getRoot() {
		if(parent == null) return this;
		ParseNode p = this;
		for(int i = 0; i < 100000; i++) {
			if (p.parent == null) return p;
			p = p.parent;
		}
		return p;
	}
	
	/** Eliminate one level of the parse tree
	 * @return true on success, false on failure */
	public boolean eliminateLevel() {
		ParseNode p = getParent();
		ParseNode c = getChild(0);
		if(p == null || c == null) return false;
		boolean done = false;
		for(int i = 0; i < p.children.length; i++) {
			if(p.children[i] == this) {
				p.children[i] = c;
				c.parent = p;
				done = true;
				break;
			}
		}
		return done;
	}
	
	/** Report an error. If no logger is defined, create one */
	public void reportError(String error) {
		ParseNode r = getRoot();
		if(r.logger == null) r.logger = new Logger();
		r.logger.reportError(error);
	}
	
	/** Assign a logger. An existing logger (if any) will be merged with the incoming logger.
	 * Does nothing if given null
	 */
	public void setLogger(Logger l) {
		if(l == null) return;
		ParseNode r = getRoot();
		if(r.logger != null && r.logger != l) l.merge(r.logger);
		r.logger = l;
	}
	
	/** Check if any error occurred */
	public boolean errorOccurred() {
		ParseNode r = getRoot();
		if(r.logger == null) return false;
		else return r.logger.errorOccurred();
	}
	
	/** Get a logger. May return null. */
	public Logger getLogger() {
		return logger;
	}
	
	public Iterator<String> errorIterator() {
		if (logger == null) return Collections.<String>emptyList().iterator();
		else return logger.iterator();
	}
	
	/** Get the parent node */
	public ParseNode getParent() {
		return parent;
	}
	
	/** Get the rule index or error code */
	public int getRuleIndex() {
		return ruleIndex;
	}

	/** Get the production */
	public int getProduction() {
		return production;
	}
	
	/** Get the node's content */
	public String getContent() {
		return content;
	}
	
	/** Get the constraint type of this node */
	public String getConstraintType() {
		return constraintType;
	}
	
	/** Get the number of child nodes */
	public int size() {
		return children == null ? 0 : children.length;
	}
	
	/** Get the number of child nodes */
	public int getChildCount() {
		return children == null ? 0 : children.length;
	}
	
	/** Get the indexed child, likely in a list */
	public ParseNode getChild(int i) {
		return get(i);
	}
	
	/** Get the indexed child, likely in a list */
	public ParseNode get(int i) {
		if(children == null || i < 0 || i >= children.length) return null;
		else return children[i];
	}

	@Override
	public Iterator<ParseNode> iterator() {
		if(children == null) return Collections.<ParseNode>emptyList().iterator();
		else return Arrays.asList(children).iterator();
	}
	
	/** Get one line of text display information about the node */
	public String toString() {
		String cause;
		switch(ruleIndex) {
		case -3:
			cause = "Rule node with no rule index";
			break;
		case -2:
			cause = "Error node with message: " + content;
			break;
		case -1:
			cause = "Terminal " + content;
			break;
		default:
			String s = ruleClass.getName();
			int i = s.indexOf('$');
			if(i >= 0) s = s.substring(i + 1);
			if(s.endsWith("Context")) s = s.substring(0, s.lastIndexOf("Context"));
			if(content != null) cause = s + " " + ruleIndex + "." + production + " \"" + content + "\"";
			else cause = s + " " + ruleIndex + "." + production;
			break;
		}
		return cause;
	}
	
	/** Get a text display string showing the whole tree*/
	public String display() {
		StringBuilder s = new StringBuilder();
		display(s, 0);
		return s.toString();
	}
	
	/** Get a text display string showing the whole tree
	 * @param s the output
	 * @param i the indentation level
	 * @return the same output
	 */
	public StringBuilder display(StringBuilder s, int i) {
		for(int j = 0; j < i; j++) s.append("  ");
		s.append(this).append('\n');
		for(int j = 0; j < children.length; j++) {
			if(children[j] != null) children[j].display(s, i + 1);
			else s.append("Null child\n");
		}
		return s;
	}
}
