/*
 * Collects error messages as plain strings, in the order they arrive. As an ANTLR error listener
 * it records each syntax error the parser reports, and the reportError overloads add messages
 * built from a query context, a data node and a text. Messages from other loggers can be merged in
 * ahead of the existing ones. Callers test for any message with errorOccurred and read the
 * messages by iterating or through toString.
 */
package hapl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ldom.Node;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;

import parse.ParseNode;

public class Logger extends BaseErrorListener implements Iterable<String> {
	
	/**
	 * Any entry counts as an error, so errorOccurred is true as soon as this list is non-empty.
	 */
	private  List<String>  log = new ArrayList<String>();
	
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String message, RecognitionException e) {
		log.add("Syntax error at line " + line + ":" + charPositionInLine + " " + message);
	}
	
	public void reportError(String errorMessage) {
		log.add(errorMessage);
	}
	
	/**
	 * The other logger's entries end up first: this [a] merged with that [b] gives [b, a]. A null
	 * argument changes nothing, and the new list is separate from the other logger's list.
	 */
	public void merge(Logger that) {
		if (that != null) {
			List<String>  temp = new ArrayList<String>(that.log);
			temp.addAll(this.log);
			this.log = temp;
		}
	}
	
	public boolean errorOccurred() {
		return !log.isEmpty();
	}
	
	public Iterator<String> iterator() {
		return log.iterator();
	}
	
	/**
	 * Only the class names of the context and the node go into the text, never their contents. A
	 * null or empty message counts as absent, and with neither a node nor a message a generic text
	 * is logged.
	 */
	public void reportError(ParseTree context, Node node, String errorMessage) {
		StringBuilder error = new StringBuilder();
		
		if (node != null) {
			error.append("Error on data node of type ").append(node.getClass().getName());
			if (context != null) {
				error.append(" during query processing in the context ").append(context.getClass().getName());
			}
			if (errorMessage != null && !errorMessage.isEmpty()) {
				error.append(" due to: ").append(errorMessage);
			}
		} else if (errorMessage != null && !errorMessage.isEmpty()) {
			if (context != null) {
				error.append("Error during query processing in the context ").append(context.getClass().getName()).append(" due to: ");
			}
			error.append(errorMessage);
		} else {
			error.append("An unspecified error condition occurred");
			if (context != null) {
				error.append(" during query processing in the context ").append(context.getClass().getName());
			}
		}
		
		log.add(error.toString());
	}
	
	/**
	 * Builds the same three message shapes as the ParseTree overload, here for a ParseNode
	 * context.
	 */
	public void reportError(ParseNode context, Node node, String errorMessage) {
		StringBuilder error = new StringBuilder();
		
		if (node != null) {
			error.append("Error on data node of type ").append(node.getClass().getName());
			if (context != null) {
				error.append(" during query processing in the context ").append(context.getClass().getName());
			}
			if (errorMessage != null && !errorMessage.isEmpty()) {
				error.append(" due to: ").append(errorMessage);
			}
		} else if (errorMessage != null && !errorMessage.isEmpty()) {
			if (context != null) {
				error.append("Error during query processing in the context ").append(context.getClass().getName()).append(" due to: ");
			}
			error.append(errorMessage);
		} else {
			error.append("An unspecified error condition occurred");
			if (context != null) {
				error.append(" during query processing in the context ").append(context.getClass().getName());
			}
		}
		
		log.add(error.toString());
	}
	
	/**
	 * Puts a newline between entries but none after the last, so an empty log gives an empty
	 * string.
	 */
	public String toString() {
		StringBuilder all = new StringBuilder();
		String nl = "";
		
		for (String error : log) {
			all.append(nl).append(error);
			nl = "\n";
		}
		
		return all.toString();
	}

}
