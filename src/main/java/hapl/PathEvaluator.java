/*
 * Evaluates a query parse tree against a data node by recursing over the tree and dispatching on
 * each node's grammar rule index, then on its production number. Location steps, function calls,
 * comparisons and set filtering are handed to the Environment. Boolean and arithmetic operators
 * are computed here from the children's Results. Each call passes the same context node, position,
 * size and Logger down to its children, so every message ends up in one logger.
 */
package hapl;

import ldom.Attribute;
import ldom.Node;

import parse.ParseNode;

//
// An evaluator for simple paths
//

public class PathEvaluator implements Evaluator {
	
	// The evaluator uses an environment object for function calls and navigation and also provide some sub-expression evaluation services
	
	private Environment environment = null;
	
	// Set the environment to use for navigation and function calls
	
	public PathEvaluator(Environment environment) {
		this.environment = environment;
	}
	
	/**
	 * Makes no checks, so it never adds errors for any document.
	 */
	public void validate(Node node, Logger errors) {}
	
	public Result eval(ParseNode query, Node node, int index, int size, Logger errors) {
		// Gives the recursive calls and reportError a logger to write to; messages then go into
		// this local one.
		if (errors == null) {
			errors = new Logger();
		}
		
		// The rule and production numbers must match the grammar that built the tree; a mismatch
		// reaches the "bug" branches, which log a message and return an empty or text Result.
		switch (query.getRuleIndex()) {
		  case 0 :
			return eval(query.getChild(0), node, index, size, errors);
			
		  case 1 : // locationPath
			switch (query.getProduction()) {
		      case 1 : return eval(query.getChild(0), node, index, size, errors);
		      case 2 : return eval(query.getChild(0), node, index, size, errors);
		      default :
		    	errors.reportError(query, node, "This seems to be a bug because the locationPath rule was not parsed correctly.");
		    	return new Result();
		    }
			
		  case 2 : // absoluteLocationPath
			switch (query.getProduction()) {
		      // Absolute paths restart at the node's document and navigate child 1; production 2
		      // forces descendant selection.
		      case 1  : return environment.navigate(query.getChild(1), node.getDocument(), false, errors);
		      case 2  : return environment.navigate(query.getChild(1), node.getDocument(), true, errors);
		      default :
		    	errors.reportError(query, node, "This seems to be a bug because the absoluteLocationPath rule was not parsed correctly.");
		    	return new Result();
			}
			
		  case 3 : // relativeLocationPath
			switch (query.getProduction()) {
		      case 1 : return environment.navigate(query, node, false, errors);
		     
		      case 2 :
		    	// The node's own text names the attribute on the context node; a missing attribute
		    	// gives an empty Result, not an error.
		    	Attribute attribute = node.getAttribute(query.getContent());
		    	if (attribute != null) {
		    		return new Result(attribute);
		      	} else {
		      		return new Result();
		      	}
		    	
		      default :
		    	errors.reportError(query, node, "This seems to be a bug because the relativeLocationPath rule was not parsed correctly.");
		    	return new Result();
		    }
			
		  case 4 :
			return environment.navigate(query, node, true, errors);
		    
		  case 5 :
		  case 6 :
		  case 7 :
		  case 8 :
		  case 9 :
		  case 24 :
		  case 25 :
		  case 26 :
		  case 27 :
			// Logs these rules as a parse fault but still returns the node's text as a string
			// Result, so evaluation carries on.
			errors.reportError(query, node, "This seems to be a bug because the query was parsed incorrectly on rule " + query.getRuleIndex());
		    return new Result(query.getContent());
		    
		  case 10 :
			return eval(query.getChild(1), node, index, size, errors);
			
		  case 11 :
			return eval(query.getChild(0), node, index, size, errors);
			
		  case 12 : // primaryExpr
			switch (query.getProduction()) {
		      case 1 : return eval(query.getChild(1), node, index, size, errors);
		      case 2 : return new Result(query.getContent());
		      // Production 3 turns the literal text into a number Result; production 4 evaluates
		      // child 0 as a function call.
		      case 3 : return new Result(query.getContent()).toNumberResult();
		      case 4 : return environment.call(query.getChild(0), node, index, size, errors);
		      default :
		    	errors.reportError(query, node, "This seems to be a bug because the primaryExpr rule was not parsed correctly.");
		    	return new Result("");
		    }
			
		  case 13 :
			return environment.call(query.getChild(0), node, index, size, errors);
		    
		  case 14 : // union
			// Only children 0 and 2 are combined; with fewer than three children the first result
			// is returned as is.
			Result argument1 = eval(query.getChild(0), node, index, size, errors);
		    if (query.getChildCount() >= 3) {
		    	argument1 = argument1.union(eval(query.getChild(2), node, index, size, errors));
		    }
		    return argument1;
		    
           case 15 : // pathExpr
        	Result argument;
        	boolean selectDescendants;
        	
        	switch (query.getProduction()) {
		      case 1  : return eval(query.getChild(0), node, index, size, errors);
		      case 2  : return eval(query.getChild(0), node, index, size, errors);
		      case 3  : selectDescendants = false; break;
		      case 4  : selectDescendants = true;  break;
		      default :
		    	errors.reportError(query, node, "This seems to be a bug because the pathExpr rule was not parsed correctly.");
		    	return new Result();
		    }
        	
        	// Productions 3 and 4 evaluate child 0 and then navigate the step in child 2 from it;
        	// production 4 also selects descendants.
        	argument = eval(query.getChild(0), node, index, size, errors);
        	
        	switch (argument.getType()) {
        	  // Only a node sequence can be navigated; any other type is logged and returned
        	  // unchanged.
        	  case SEQUENCE : return environment.navigate(query.getChild(2), argument.getSequence(), selectDescendants, errors);
        	  
        	  default :
        		errors.reportError(query, node, "Attempt to navigate from an expression of type " + argument.getType() + " which is not a node-set.");
        		return argument;
        	}
        	
           case 16 : // filter
        	argument = eval(query.getChild(0), node, index, size, errors);
        	if (query.getChildCount() == 1) {
        		return argument;
        	}
		    
        	switch (argument.getType()) {
        	  // A node sequence is filtered by the environment, using the predicate children from
        	  // index 1 on.
        	  case SEQUENCE   : return new Result(environment.filter(query, 1, argument.getSequence(), errors));
        	  case UNION      :
        	  case STRING     :
        	  case NUMBER     :
        	  case BOOLEAN    :
        		// For a non-node value every predicate is evaluated against the current context
        		// node; the value is kept only if all are true, and the loop stops at the first
        		// false one.
        		boolean condition = true;
        		for (int i=1; i < query.getChildCount(); ++i) {
        			if (!eval(query.getChild(i), node, index, size, errors).toBoolean()) {
        				condition = false;
        				break;
        			}
        		}
        		return condition ? argument : new Result();
        	  
        	  case NULL : return new Result();
        	  
        	  // Any other result type falls through into the or-expression case below
        	  default :
        		break;
        	}
        	
           // Reached directly or by fall-through from rule 16, in which case child 0 is evaluated
           // again here.
           case 17 : // or
        	argument = eval(query.getChild(0), node, index, size, errors);
        	if (query.getChildCount() == 1) {
        		return argument;
        	}
        	
        	if (argument.toBoolean()) {
        		return new Result(true);
        	}
        	
        	// Operands sit at even indices and operator tokens at odd ones; for [a, or, b, or, c]
        	// a true b returns at once and c is never evaluated.
        	for (int i=2; i < query.getChildCount(); i += 2) {
        		if (eval(query.getChild(i), node, index, size, errors).toBoolean()) {
        			return new Result(true);
        		}
        	}
        	
        	return new Result(false);
        	
           case 18 : // and
        	argument = eval(query.getChild(0), node, index, size, errors);
        	if (query.getChildCount() == 1) {
        		return argument;
        	}
        	
        	if (!argument.toBoolean()) {
        		return new Result(false);
        	}
        	
        	// The same short-circuit as the or case, stopping at the first false operand.
        	for (int i=2; i < query.getChildCount(); i += 2) {
        		if (!eval(query.getChild(i), node, index, size, errors).toBoolean()) {
        			return new Result(false);
        		}
        	}
        	
        	return new Result(true);
        	
           case 19 :
           case 20 : // comparisons
        	Result arg1 = eval(query.getChild(0), node, index, size, errors);
        	String  operator;
        	Result  arg2;
        	boolean comparison;
        	
        	// Folds from the left, with each boolean result becoming the next left operand: 1 < 2
        	// < 3 gives 1 < 2 = true, and then true is compared with 3 by the environment.
        	for (int i=1; i < query.getChildCount(); i += 2) {
        		operator   = query.getChild(i).getContent();
        		arg2       = eval(query.getChild(i+1), node, index, size, errors);
        		comparison = environment.compare(arg1, operator, arg2);
        		arg1       = new Result(comparison);
        	}
        	
        	return arg1;
        	
           case 21 : // additive
        	Result sum = eval(query.getChild(0), node, index, size, errors);
        	if (query.getChildCount() == 1) {
        		return sum;
        	}
        	
        	double number = sum.toNumber();
        	// Any result is converted to a number once an operator is present; 5 - 2 + 1 goes 5,
        	// 3, 4. An operator other than + or - leaves the total unchanged.
        	for (int i=1; i < query.getChildCount(); i += 2) {
        		operator    = query.getChild(i).getContent();
        		double num2 = eval(query.getChild(i+1), node, index, size, errors).toNumber();
        	    
        		switch (operator) {
        	      case "+" : number += num2; break;
        	      case "-" : number -= num2; break;
        		}
        	}
        	
        	return new Result(number);
        	
           case 22 : // multiplicative
        	Result product = eval(query.getChild(0), node, index, size, errors);
        	if (query.getChildCount() == 1) {
        		return product;
        	}
        	
        	number = product.toNumber();
        	for (int i=1; i < query.getChildCount(); i += 2) {
        		operator    = query.getChild(i).getContent();
        		double num2 = eval(query.getChild(i+1), node, index, size, errors).toNumber();
        	    
        		// Uses Java double arithmetic: x div 0 gives Infinity or NaN, and mod takes the
        		// sign of the dividend, so 7 mod -2 is 1.
        		switch (operator) {
        	      case "*"   : number *= num2; break;
        	      case "div" : number /= num2; break;
        	      case "mod" : number %= num2; break;
        		}
        	}
        	
        	return new Result(number);
        	
           case 23 : // unary
        	// Each child before the last is taken as a negation, so an even count cancels: "--3"
        	// has lastChild 2 and gives 3, while "-3" has lastChild 1 and gives -3.
        	int lastChild = query.getChildCount() - 1;
        	Result expr = eval(query.getChild(lastChild), node, index, size, errors);
        	if (lastChild == 0) {
        		return expr;
        	}
        	
        	number = expr.toNumber();
        	if (lastChild % 2 == 0) {
        		return new Result(number);
        	} else {
        	    return new Result(-number);
        	}
        	
           default :
        	errors.reportError(query, node, "This seems to be a bug because an unknown rule was in the query parse tree");
		    return new Result();
		}
	}

}
