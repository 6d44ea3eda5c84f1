/*
 * Binds a query parse tree to the Environment that parsed it and runs it against a Document,
 * either one passed in or one read from a string. String data is read as JSON or XML according to
 * its first non-blank character. It is then validated and evaluated with the document as context.
 * Messages from the query tree, the reader, validation and the document's own logger are merged
 * into the caller's Logger. The static method first builds a query reader for the named semantics,
 * parses the query text and then runs it on the data.
 */
package hapl;

import java.util.Iterator;

import ldom.Document;
import ldom.JSONReader;
import ldom.XMLReader;

import parse.ParseNode;

public class Query {
	
	// An executable query in a particular semantics
	
	// A query has a reference to the evaluation environment that it was parsed in, and it contains the parse tree for the query.
	
	private Environment environment;
	private ParseNode   queryTree;
	/**
	 * Holds the document of the most recent execution; it is null before any execution.
	 */
	private Document    document = null;
	
	public Query(Environment environment, ParseNode queryTree) {
		this.environment = environment;
		// A null tree is replaced by an empty node with its own logger, so the error and logger
		// accessors still work.
		if (queryTree != null) {
			this.queryTree   = queryTree;
		} else {
			this.queryTree   = new ParseNode();
			this.queryTree.setLogger(new hapl.Logger());
		}
	}
	
	public boolean errorOccurred() {
		return queryTree.errorOccurred();
	}
	
	public hapl.Logger getLogger() {
		return queryTree.getLogger();
	}
	
	public void setLogger(hapl.Logger logger) {
		queryTree.setLogger(logger);
	}
	
	public Iterator<String> errorIterator() {
		return queryTree.errorIterator();
	}
	
	public String display() {
		return queryTree.display();
	}
	
	public Document getDocument() {
		return document;
	}
	
	public Result executeQuery(Document data, Logger errors) {
		// With a null logger, validation and the merge of the document's messages are both
		// skipped.
		if (errors != null) {
			environment.validate(data, errors);
		}
		
		this.document = data;
		
		// The document itself is the context node, at position 1 in a set of size 1.
		Result answer = environment.eval(queryTree, data, 1, 1, errors);
		
		if (errors != null) {
			errors.merge(this.document.getLogger());
		}
		
		return answer;
	}
	
	public Result executeQuery(String data, Logger errors) {
		// Unlike the Document overload, this one reports straight to errors, so errors must not be
		// null.
		if (data == null) {
			errors.reportError("Unable to execute query because there is no data");
			return new Result();
		}
		
		data = data.trim();
		if (data.isEmpty()) {
			errors.reportError("Unable to execute query because there is no data");
			return new Result();
		}
		
		document = null;
		
		// For example " <a/>" trims to start with '<' and is read as XML, while '{' or '[' selects
		// JSON.
		switch (data.charAt(0)) {
		  case '{' :
		  case '[' :
			try {
			  document = new JSONReader(environment).readString(data);
			  if (document.errorOccurred()) {
				  errors.merge(document.getLogger());
				  return new Result();
			  }
			} catch (Exception e) {
			  errors.reportError("Unable to execute query because a JSON reader could not be constructed due to: " + e);
			  return new Result();
			}
			break;
			
		  case '<' :
			try {
  		      document = new XMLReader(environment).readString(data);
  		      if (document.errorOccurred()) {
  		    	  errors.merge(document.getLogger());
  			      return new Result();
  		      }
			} catch (Exception e) {
			  errors.reportError("Unable to execute query because an XML reader could not be constructed due to: " + e);
			  return new Result();
			}
			break;
			
		  default :
			errors.reportError("Unable to execute query because the data is neither an XML document nor a JSON expression");
			return new Result();
		}
		
		environment.validate(document, errors);
		// The test covers the whole log, so entries already in errors before this call also stop
		// evaluation.
		if (errors.errorOccurred()) {
			return new Result();
		}
		
		Result answer = environment.eval(queryTree, document, 1, 1, errors);
		
		errors.merge(document.getLogger());
		
		return answer;
	}
	
	/**
	 * Parse errors are merged and stop execution, and any exception is logged as text, so errors
	 * must not be null.
	 */
	public static Result executeQuery(String querySemantics, String query, String data, Logger errors) {
		try {
			QueryReader reader = ReaderFactory.newInstance(querySemantics).newQueryReader();
			
			Query parsedQuery = reader.readString(query);
			
			if (parsedQuery.errorOccurred()) {
				errors.merge(parsedQuery.getLogger());
				return new Result();
			}
			
			return parsedQuery.executeQuery(data, errors);
		} catch (Exception e) {
			errors.reportError("Unable to execute a query due to: " + e);
			return new Result();
		}
	}

}
