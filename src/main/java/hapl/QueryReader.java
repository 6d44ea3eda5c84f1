package hapl;

import parse.Optimizer;
import parse.ParseNode;
import parse.Parser;

public class QueryReader {
	
	// QueryReader parses queries in any particular semantics. Instances of this class are constructed
	// by a ReaderFactory and a QueryReader knows the semantics of queries composed by the factory that constructed it.
	
	private Environment environment;
	private Parser parser = null;
	
	QueryReader(Environment environment) throws Exception {
		this.environment = environment;
		if (this.environment == null) {
			throw new Exception("Attempt to construct a query reader with no query evaluation environment");
		}
		
		String  querySemantics = this.environment.getQuerySemantics();
		switch (querySemantics) {
		  case "path"       : parser = new Parser("hapl.grammar.HAPL",  "main");  break;
		  case "javascript" : parser = new Parser("hapl.grammar.HAPL",  "main");  break;
		  case "xpath"      : parser = new Parser("hapl.grammar.HAPLX", "main"); break;
		  default :
		    throw new Exception("Attempt to construct a query reader with unrecognized query semantics: " + querySemantics);
		}
	}
	
	public Query readString(String query) {
		Logger errors = new Logger();
		
	    try {
		  // Parse a query expression from a string.
	    	
		  ParseNode queryTree = parser.parseString(query, errors);
		  if (queryTree.errorOccurred()) {
			  return new Query(environment, queryTree);
		  }
		  
		  Optimizer.optimizeQuery(queryTree);
		  
		  return new Query(environment, queryTree);
	    } catch (Exception e) {
	    	errors.reportError("Unable to construct a query from \"" + query + "\" due to: " + e.getMessage());
	      
	    	Query errorQuery = new Query(environment, null);
	    	errorQuery.setLogger(errors);
	    	return errorQuery;
	    }
	}
	
	public Query readFile(String filename) {
		Logger errors = new Logger();
		
	    try {
		  // Parse a query expression from a file.
	      
		  ParseNode queryTree = parser.parseFile(filename, errors);
		  
		  if (queryTree.errorOccurred()) {
			  return new Query(environment, queryTree);
		  }
		  
		  Optimizer.optimizeQuery(queryTree);
		  
		  return new Query(environment, queryTree);
	    } catch (Exception e) {
	    	errors.reportError("Unable to construct a query from the file \"" + filename + "\" due to: " + e.getMessage());
		      
	    	Query errorQuery = new Query(environment, null);
	    	errorQuery.setLogger(errors);
	    	return errorQuery;
	    }
	}

}
