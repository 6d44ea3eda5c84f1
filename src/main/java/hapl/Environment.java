/*
 * Selects one of three query semantics and routes every comparison, function call, evaluation and
 * navigation request to the component built for it. The constructor fixes the semantics once. Each
 * component receives this object, so a component that needs another service calls back through
 * these delegating methods instead of holding its siblings; for example, the navigator's filter
 * evaluates predicates through eval. The "path" semantics shares the XPath comparison and function
 * components and differs only in its evaluator and navigator base.
 */
package hapl;

import java.util.NavigableSet;

import ldom.Node;

import parse.ParseNode;

public class Environment implements Comparison, Function, Evaluator, Navigator {
   /**
    * Once construction succeeds, this is always one of the lower-case names "javascript", "xpath"
    * or "path".
    */
   private String semantics;
   private Comparison comparison;
   private Function function;
   private Evaluator evaluator;
   private Navigator navigator;
   
   /**
    * Matching is case-insensitive, so "XPath" and "XPATH" both become "xpath". A null or empty
    * argument, or any other word, throws before any component is built.
    */
   Environment(String s) throws Exception {
      if (s == null || s.isEmpty())
         throw new Exception("No query semantics was specified.");
      if (s.equalsIgnoreCase("javascript"))
         semantics = "javascript";
      else if (s.equalsIgnoreCase("xpath"))
         semantics = "xpath";
      else if (s.equalsIgnoreCase("path"))
         semantics = "path";
      else
         throw new Exception("Unrecognized option for semantics: " + s);
      // The last argument of HAPLNavigator is the indexing base: 0 for JavaScript, 1 for XPath and path.
      switch (semantics) {
      case "javascript":
         comparison = new JavaScriptComparison();
         function   = new JavaScriptFunction(this);
         evaluator  = new JavaScriptEvaluator(this);
         navigator  = new HAPLNavigator(this, 0);
         break;
      case "xpath":
         comparison = new XPathComparison();
         function   = new XPathFunction(this);
         evaluator  = new XPathEvaluator(this);
         navigator  = new HAPLNavigator(this, 1);
         break;
      case "path":
         comparison = new XPathComparison();
         function   = new XPathFunction(this);
         evaluator  = new PathEvaluator(this);
         navigator  = new HAPLNavigator(this, 1);
         break;
      default:
         throw new Exception("Unrecognized option for semantics: " + semantics);
      }
   }

   /**
    * Returns the normalized lower-case name, not the text given to the constructor.
    */
   public String getQuerySemantics() {
      return semantics;
   }

   /**
    * Each override only forwards to the component chosen in the constructor, so behavior for a
    * given operator, node or expression depends solely on the semantics.
    */
   @Override
   public boolean compare(Result a, String operator, Result b) {
      return comparison.compare(a, operator, b);
   }

   @Override
   public boolean applyOperator(String operator, int result) {
      return comparison.applyOperator(operator, result);
   }

   @Override
   public String reverseOperator(String operator) {
      return comparison.reverseOperator(operator);
   }
   
   @Override
   public boolean isStrict(String operator) {
      return comparison.isStrict(operator);
   }

   @Override
   public Result call(ParseNode node, Node contextNode, int position, int size, Logger logger) {
      return function.call(node, contextNode, position, size, logger);
   }

   @Override
   public void validate(Node document, Logger logger) {
      evaluator.validate(document, logger);
   }

   @Override
   public Result eval(ParseNode node, Node contextNode, int position, int size, Logger logger) {
      return evaluator.eval(node, contextNode, position, size, logger);
   }

   @Override
   public Result navigate(ParseNode node, Node contextNode, boolean descendant, Logger logger) {
      return navigator.navigate(node, contextNode, descendant, logger);
   }

   @Override
   public Result navigate(ParseNode node, NavigableSet<Node> contextNodes, boolean descendant, Logger logger) {
      return navigator.navigate(node, contextNodes, descendant, logger);
   }

   @Override
   public NavigableSet<Node> filter(ParseNode node, int start, NavigableSet<Node> nodes, Logger logger) {
      return navigator.filter(node, start, nodes, logger);
   }

   
}
