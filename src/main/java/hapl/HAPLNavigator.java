/*
 * Evaluates location paths over an ldom tree. A first step selects candidates from one context
 * node or a set of them, either among children or among all descendants. Each later child of the
 * path node is then applied as a further step by navigateOneStep. Every step narrows its
 * candidates through filter, which evaluates predicate expressions through the shared Environment.
 * Node sets are TreeSets, so results follow Node's ordering and a node reached by two routes
 * appears once.
 */
package hapl;

import java.util.NavigableSet;
import java.util.TreeSet;

import ldom.Attribute;
import ldom.Node;

import parse.ParseNode;

public class HAPLNavigator implements Navigator {
   private Environment environment;
   /**
    * Offset added to zero-based positions before comparing them with a numeric predicate result: 0
    * gives JavaScript-style indexing and 1 gives XPath-style indexing.
    */
   private int indexingBase = 0;

   public HAPLNavigator(Environment environment, int indexingBase) {
      this.environment = environment;
      this.indexingBase = indexingBase;
   }

   // The start index passed to filter is 4 for literal constraints, 0 for predicate constraints and 1 otherwise.
   @Override
   public Result navigate(ParseNode node, Node contextNode, boolean descendant, Logger logger) {
      String content = node.getContent();
      String constraintType = node.getConstraintType();
      int start = constraintType.equals("literal") ? 4 : constraintType.equals("predicate") ? 0 : 1;
      ParseNode predicate = node.getChild(0);
      NavigableSet<Node> contexts;
      if (descendant)
         contexts = filter(predicate, start, contextNode.getElementsByName(content, constraintType), logger);
      else
         contexts = filter(predicate, start, contextNode.getMatchingChildren(content, constraintType), logger);
      // For attribute constraints the later steps begin at child 2; for other constraint types
      // they begin at child 1.
      for (int index = constraintType.equals("attribute") ? 2 : 1; index< node.getChildCount(); index ++)
         contexts = navigateOneStep(node.getChild(index), contexts, logger);
      return new Result(contexts);      
   }

   @Override
   public Result navigate(ParseNode node, NavigableSet<Node> contextNodes, boolean descendant, Logger logger) {
      String content = node.getContent();
      String constraintType = node.getConstraintType();
      int start = 1;
      if (constraintType.equals("literal"))
         start = 4;
      else if (constraintType.equals("predicate"))
         start = 0;
      ParseNode predicate = node.getChild(0);
      // Candidates from all context nodes are pooled before filtering, so positions count across
      // the whole union rather than per context. For example, with two contexts that each have one
      // matching child and base 1, a predicate evaluating to 2 keeps the later of the two children
      // in set order.
      NavigableSet<Node> trialNodes = new TreeSet<Node>();
      for (Node contextNode : contextNodes) {
         NavigableSet<Node> nodes;
         if (descendant)
            nodes = contextNode.getElementsByName(content, constraintType);
         else
            nodes = contextNode.getMatchingChildren(content, constraintType);
            for (Node n : nodes) {
               trialNodes.add(n);
            }
      }
      NavigableSet<Node> nodeSet = filter(predicate, start, trialNodes, logger);         
      for (int index = constraintType.equals("attribute") ? 2 : 1; index< node.getChildCount(); index ++)
         nodeSet = navigateOneStep(node.getChild(index), nodeSet, logger);
      return new Result(nodeSet);      
  }

   /**
    * Applies one later step to every current node. Production 1 matches children, production 2
    * takes the named attribute with no predicate, and production 3 matches descendants. A null or
    * empty input yields an empty set.
    */
   private NavigableSet<Node> navigateOneStep(ParseNode node, NavigableSet<Node> contextNodes, Logger logger) {
      NavigableSet<Node> nodes = new TreeSet<Node>();
      if (contextNodes == null || contextNodes.isEmpty())
         return nodes;
      String content = node.getContent();
      String constraintType = node.getConstraintType();
      int start = 1;
      if (constraintType.equals("literal"))
         start = 4;
      else if (constraintType.equals("predicate"))
         start = 0;
      // Unlike the first step, a later step keeps its predicate node at child 1.
      ParseNode predicate = node.getChild(1);
      switch(node.getProduction()) {
      case 1:{
         for (Node contextNode : contextNodes) {
            NavigableSet<Node> trialNodes = contextNode.getMatchingChildren(content, constraintType);
            NavigableSet<Node> newNodes = filter(predicate, start, trialNodes, logger);
            for (Node n : newNodes) {
               nodes.add(n);
            }
         }
      }
      break;
      case 2:{
         for (Node contextNode : contextNodes) {
            Attribute attr = contextNode.getAttribute(content);
            if (attr != null)
               nodes.add(attr);
         }
      }
      break;
      case 3:{
         for (Node contextNode : contextNodes) {
            NavigableSet<Node> trialNodes = contextNode.getElementsByName(content, constraintType);
            NavigableSet<Node> newNodes = filter(predicate, start, trialNodes, logger);
            for (Node n : newNodes) {
               nodes.add(n);
            }
         }
      }
      break;
      default:
         // The empty-set check above guarantees that first() has a node to report through.
         contextNodes.first().reportError(node, "This seems to be a bug because the query parse tree has an unrecognized rule production.");
         break;
      }
      return nodes;
   }

   @Override
   public NavigableSet<Node> filter(ParseNode node, int index, NavigableSet<Node> nodes, Logger logger) {
      // Each child from index onward is one predicate, applied in turn to the survivors of the
      // previous one, so positions restart from 0 for each predicate. If there are no such
      // children, the input set itself is returned. Example with base 1: for nodes a, b, c and a
      // predicate that evaluates to 2, only b at position 1 matches, since 1 + 1 = 2. A
      // non-numeric result keeps the node when it is true.
      NavigableSet<Node> nodeSet = nodes;
      for (int i = index; i < node.getChildCount(); i++) {
         nodeSet = new TreeSet<Node>();
         int position = 0;
         int size = nodes.size();
         for (Node n : nodes) {
            Result r = environment.eval(node.getChild(i), n, position, size, logger);
            switch (r.getType()){
            case NUMBER:
               if (r.toNumber() == (position + indexingBase))
                  nodeSet.add(n);
               break;
            default:
               if (r.toBoolean())
                  nodeSet.add(n);
               break;
            }
            position ++;
         }
         nodes = nodeSet;
      }
      return nodeSet;
   }

}
