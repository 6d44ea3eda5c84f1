package hapl;

import ldom.Attribute;
import ldom.Node;

import parse.ParseNode;

/**
 * Evaluates query parse trees on nodes.
 */
public class JavaScriptEvaluator implements Evaluator {
 /**
  * The environment that navigates, filters, compares and calls functions.
  */
 private Environment environment;
 
 public JavaScriptEvaluator(Environment environment) {
  this.environment = environment;
 }
 
 @Override
 public void validate(Node document, Logger logger) {
  // Do a depth-first scan and report what it finds.
  String errors = document.depthFirstScan();
  if(errors != null && !errors.isEmpty()) {
   logger.reportError("The JSON expression is invalid because\n" + errors);
  }
 }

 /**
  * Evaluate a query parse tree on a node.
  * 
  * @param query A query to be evaluated.
  * @param node The node on which the query is to be evaluated.
  * @param position The position of the node in its context.
  * @param size The size of the context.
  * @param logger An error logger.
  * @return The result of evaluating the query.
  */
 @Override
 public Result eval(ParseNode query, Node node, int position, int size, Logger logger) {
  if(logger == null) {
   logger = new Logger();
  }
  switch(query.getRuleIndex()) {
  // The whole query.
  case 0:
   return eval(query.getChild(0), node, position, size, logger);
   
  // locationPath
  case 1:
   switch(query.getProduction()) {
   case 1:
    return eval(query.getChild(0), node, position, size, logger);
    
   case 2:
    return eval(query.getChild(0), node, position, size, logger);
    
   default:
    logger.reportError(query, node, "This seems to be a bug because the locationPath rule was not parsed correctly.");
    return new Result();
   }
   
  // absoluteLocationPath, navigated from the document
  case 2:
   switch(query.getProduction()) {
   case 1:
    return environment.navigate(query.getChild(1), node.getDocument(), false, logger);
    
   case 2:
    return environment.navigate(query.getChild(1), node.getDocument(), true, logger);

   default:
    logger.reportError(query, node, "This seems to be a bug because the absoluteLocationPath rule was not parsed correctly.");
    return new Result();
   }
   
  // relativeLocationPath
  case 3:
   switch(query.getProduction()) {
   // An attribute of the node.
   case 2:
    Attribute attribute = node.getAttribute(query.getContent());
    if(attribute != null) {
     return new Result(attribute);
    } else {
     return new Result();
    }

   // Steps from the node.
   case 1:
    return environment.navigate(query, node, false, logger);
    
   default:
    logger.reportError(query, node, "This seems to be a bug because the relativeLocationPath rule was not parsed correctly.");
    return new Result();
   }
   
  case 4:
   return environment.navigate(query, node, true, logger);
   
  case 5:
  case 6:
  case 7:
  case 8:
  case 24:
  case 25:
  case 26:
  case 27:
   logger.reportError(query, node, "This seems to be a bug because the query was parsed incorrectly on rule " + query.getRuleIndex());
   return new Result(query.getContent());
   
  case 9:
   /* Unwrap a single nested child of rule 10. */
   if(query.size() == 1) {
    ParseNode step1 = query.getChild(0);
    if(step1.size() == 1) {
     ParseNode step2 = step1.getChild(0);
     if(step2.getRuleIndex() == 10) {
      return eval(step2.getChild(1), node, position, size, logger);
     }
    }
   }
   
   logger.reportError(query, node, "This seems to be a bug because the query was parsed incorrectly on rule " + query.getRuleIndex());
   return new Result(query.getContent());
   
  case 10:
   return eval(query.getChild(1), node, position, size, logger);
   
  case 11:
   return eval(query.getChild(0), node, position, size, logger);

  // primaryExpr
  case 12:
   switch(query.getProduction()) {
   // A function call.
   case 4:
    return environment.call(query.getChild(0), node, position, size, logger);
    
   case 1:
    return eval(query.getChild(1), node, position, size, logger);
    
   // A literal.
   case 2:
    return new Result(query.getContent());
    
   // A number.
   case 3:
    return new Result(query.getContent()).toNumberResult();
    
   default:
    logger.reportError(query, node, "This seems to be a bug because the primaryExpr rule was not parsed correctly.");
    return new Result("");
   }
   
  // A function call.
  case 13:
   return environment.call(query.getChild(0), node, position, size, logger);
   
  case 14: {
   Result result = eval(query.getChild(0), node, position, size, logger);
   if(query.getChildCount() >= 3) {
    result = result.union(eval(query.getChild(2), node, position, size, logger));
   }
   return result;
  }

  // pathExpr
  case 15: {
   boolean returnAll = false;
   switch(query.getProduction()) {
   case 1:
    return eval(query.getChild(0), node, position, size, logger);
    
   case 2:
    return eval(query.getChild(0), node, position, size, logger);
    
   case 4:
    returnAll = true;
   case 3:
    Result result = eval(query.getChild(0), node, position, size, logger);
    switch(result.getType()) {
    case SEQUENCE:
     return environment.navigate(query.getChild(2), result.getSequence(), returnAll, logger);
     
    default:
     logger.reportError(query, node, "Attempt to navigate from an expression of type " + result.getType() + " which is not a node-set.");
     return result;
    }
    
   default:
    logger.reportError(query, node, "This seems to be a bug because the pathExpr rule was not parsed correctly.");
    return new Result();
   }
  }
  
  case 16: {
   Result result = eval(query.getChild(0), node, position, size, logger);
   
   if(query.getChildCount() == 1) {
    // If there's no filter expr let, the result be what it will be.
    return result;
   }
   
   switch(result.getType()) {
   case SEQUENCE:
    return new Result(environment.filter(query, 1, result.getSequence(), logger));
    
   case UNION:
   case STRING:
   case NUMBER:
   case BOOLEAN: {
     boolean all = true;
     for(int i = 1; i < query.getChildCount(); i++) {
      Result child = eval(query.getChild(i), node, position, size, logger);
      if(!child.toBoolean()) {
       all = false;
       break;
      }
     }
     if(all) {
      return result;
     } else {
      return new Result();
     }
    }
    
   case NULL:
    return new Result();
   }
   // Any other result type falls through to the or expression.
  }
   
  case 17: {
   Result result = eval(query.getChild(0), node, position, size, logger);
   
   if(query.getChildCount() == 1) {
    // If there's no or expr let, the result be what it will be.
    return result;
   }
   if(result.toBoolean()) {
    return new Result(true);
   }

   for(int child = 2; child < query.getChildCount(); child += 2) {
    result = eval(query.getChild(child), node, position, size, logger);
    if(result.toBoolean()) {
     return new Result(true);
    }
   }
   return new Result(false);
  }
   
  case 18: {
   Result result = eval(query.getChild(0), node, position, size, logger);
   
   if(query.getChildCount() == 1) {
    // If there's no and expr let, the result be what it will be.
    return result;
   }
   if(!result.toBoolean()) {
    return new Result(false);
   }

   for(int child = 2; child < query.getChildCount(); child += 2) {
    result = eval(query.getChild(child), node, position, size, logger);
    if(!result.toBoolean()) {
     return new Result(false);
    }
   }
   return new Result(true);
  }
  
  case 19:
  case 20: {
   Result result = eval(query.getChild(0), node, position, size, logger);

   for(int child = 1; child < query.getChildCount(); child += 2) {
    String operator = query.getChild(child).getContent();
    Result right = eval(query.getChild(child + 1), node, position, size, logger);
    boolean predicate = environment.compare(result, operator, right);
    result = new Result(predicate);
   }
   
   return result;
  }

  case 21: {
   Result result = eval(query.getChild(0), node, position, size, logger);
   
   if(query.getChildCount() == 1) {
    // If there's no add or subtract expr let, the result be what it will be.
    return result;
   }
   double accumulator = result.toNumber();
   
   for(int child = 1; child < query.getChildCount(); child += 2) {
    String operator = query.getChild(child).getContent();
    result = eval(query.getChild(child + 1), node, position, size, logger);
    double term = result.toNumber();
    switch(operator) {
    case "-":
     accumulator -= term;
     break;
     
    case "+":
     accumulator += term;
     break;
    }
   }
   
   return new Result(accumulator);
  }

  case 22: {
   Result result = eval(query.getChild(0), node, position, size, logger);
   
   if(query.getChildCount() == 1) {
    // If there's no multiply or divide expr let, the result be what it is.
    return result;
   }
   double accumulator = result.toNumber();
   
   for(int child = 1; child < query.getChildCount(); child += 2) {
    String operator = query.getChild(child).getContent();
    result = eval(query.getChild(child + 1), node, position, size, logger);
    double term = result.toNumber();
    switch(operator) {
    case "div":
     accumulator /= term;
     break;
     
    case "mod":
     accumulator %= term;
     break;
     
    case "*":
     accumulator *= term;
     break;
    }
   }
   
   return new Result(accumulator);
  }

  case 23: {
   int last = query.getChildCount() - 1;
   Result result = eval(query.getChild(last), node, position, size, logger);
   
   if(last == 0) {
    // If there's no subtract expr let, the result be what it will be.
    return result;
   }
   double accumulator = result.toNumber();
   if((last % 2) == 0) {
    return new Result(accumulator);
   } else {
    return new Result(-accumulator);
   }
  }
  }
  
  logger.reportError(query, node, "This seems to be a bug because an unknown rule was in the query parse tree");
  return new Result();
 }
}
