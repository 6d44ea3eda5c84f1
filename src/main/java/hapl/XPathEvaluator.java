/*
 * Evaluates an XPath-style parse tree against a context node. It recurses on each node's rule
 * index and, within some rules, on its production number, producing a Result. Path steps, function
 * calls, predicate filtering and comparisons are handed to the shared Environment, while the
 * boolean, arithmetic, union and unary logic is computed here. The context node, position and size
 * pass unchanged down the recursion, except where navigation starts from the document or from a
 * filter result. Malformed trees are reported to the Logger and usually yield an empty Result
 * rather than an exception.
 */
package hapl;

import ldom.Attribute;
import ldom.Node;

import parse.ParseNode;

public class XPathEvaluator implements Evaluator {
  /**
   * Supplies navigation, function calls, predicate filtering and comparison, and is shared by
   * every recursive eval call.
   */
  private Environment environment; 

  public XPathEvaluator(Environment environment) {
    this.environment = environment;
  }

  public void validate(Node navigationContext, Logger log) {

  }

  public Result eval(ParseNode n, Node ctx, int position, int size, Logger log) {
    // A null logger is replaced with a fresh one so callers may omit it, but errors reported into
    // it are then not visible to the caller.
    if(log == null)
      log = new Logger();

    switch(n.getRuleIndex()) {
    // Rule 0 wraps a single expression, so its first child is evaluated in place.
    case 0:
      return eval(n.getChild(0), ctx, position, size, log);

    case 1: // locationPath
      switch(n.getProduction()) {
      case 1: // absoluteLocationPath
        return eval(n.getChild(0), ctx, position, size, log);
       
      case 2: // relativeLocationPath
        return eval(n.getChild(0), ctx, position, size, log);

      default:
        log.reportError(n, ctx,
          "This seems to be a bug because the locationPath rule was not parsed correctly.");
        return new Result();
      }

    case 2: // absoluteLocationPath
      switch(n.getProduction()) {
      case 1: // SLASH >> relativeLocationPath
        // Child 0 is the leading slash, so navigation of child 1 starts at the context node's
        // document. The false flag marks the single-slash form, and production 2 passes true for
        // the double-slash form.
        return environment.navigate(n.getChild(1), ctx.getDocument(), false, log);

      case 2: // DOUBLE_SLASH >> relativeLocationPath
        return environment.navigate(n.getChild(1), ctx.getDocument(), true, log);

      default:
        log.reportError(n, ctx,
          "This seems to be a bug because the absoluteLocationPath rule was not parsed correctly.");
        return new Result();
      }

    case 3: // relativeLocationPath
      switch(n.getProduction()) {
      case 1: // stepExpr
        return environment.navigate(n, ctx, false, log);

      case 2: // ATTRIBUTE_OPERATOR stepExpr
        // The attribute is looked up on the context node by this node's text, and a missing
        // attribute gives an empty Result rather than an error.
        Attribute a = ctx.getAttribute(n.getContent());

        if(a != null)
          return new Result(a);

        return new Result();

      default:
        log.reportError(n, ctx,
          "This seems to be a bug because the relativeLocationPath rule was not parsed correctly.");
        return new Result();
      }

    case 4:
      // Rule 4 navigates from the context node with the deep flag set.
      return environment.navigate(n, ctx, true, log);

    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 24:
    case 25:
    case 26:
    case 27:
      // Meeting one of these rules here is logged, and its raw text is returned as a string Result
      // so evaluation can continue.
      log.reportError(n, ctx,
        "This seems to be a bug because the query was parsed incorrectly on rule " + n.getRuleIndex());
      return new Result(n.getContent());

    case 10:
      return eval(n.getChild(1), ctx, position, size, log);

    case 11:
      return eval(n.getChild(0), ctx, position, size, log);

    case 12: // primaryExpr
      switch(n.getProduction()) {
      case 1: // LEFT_PAREN >> expr >> RIGHT_PAREN
        return eval(n.getChild(1), ctx, position, size, log);

      case 2: // stringLiteral
        return new Result(n.getContent());

      case 3: // numberLiteral
        // The literal's text is first built as a string Result and then converted to a number.
        return new Result(n.getContent()).toNumberResult();

      case 4: // functionCall
        return environment.call(n.getChild(0), ctx, position, size, log);

      default:
        log.reportError(n, ctx,
          "This seems to be a bug because the primaryExpr rule was not parsed correctly.");
        return new Result("");
      }

    case 13:
      return environment.call(n.getChild(0), ctx, position, size, log);

    case 14:
      {
        Result u = eval(n.getChild(0), ctx, position, size, log);

        // With three or more children, child 0 and child 2 are merged by union, and child 1
        // between them is not evaluated.
        if(n.getChildCount() >= 3)
          u = u.union(eval(n.getChild(2), ctx, position, size, log));

        return u;
      }

    case 15: // pathExpr
      {
        boolean deep = false;

        switch(n.getProduction()) {
        case 1: // locationPath
          return eval(n.getChild(0), ctx, position, size, log);

        case 2: // filterExpr
          return eval(n.getChild(0), ctx, position, size, log);

        case 3: // filterExpr >> SLASH >> relativeLocationPath
          deep = false;
          break;

        case 4: // filterExpr >> DOUBLE_SLASH >> relativeLocationPath
          deep = true;
          break;

        default:
          log.reportError(n, ctx,
            "This seems to be a bug because the pathExpr rule was not parsed correctly.");
          return new Result();
        }

        // Only productions 3 and 4 reach here. The filter expression in child 0 is evaluated
        // first, and only a node sequence can be navigated by the relative path in child 2. Any
        // other type is logged and returned unchanged.
        Result fe = eval(n.getChild(0), ctx, position, size, log);

        switch(fe.getType()) {
        case SEQUENCE:
          return environment.navigate(n.getChild(2), fe.getSequence(), deep, log);

        default:
          log.reportError(n, ctx,
            "Attempt to navigate from an expression of type " + fe.getType() + " which is not a node-set.");
        }

        return fe;
      }

    case 16:
      {
        Result pe = eval(n.getChild(0), ctx, position, size, log);

        if(n.getChildCount() == 1) // primary
          return pe;

        switch(pe.getType()) {
        case SEQUENCE:
          // The children from index 1 onward are the predicates, and the environment applies them
          // to the sequence.
          return new Result(environment.filter(n, 1, pe.getSequence(), log));

        case UNION:
        case STRING:
        case NUMBER:
        case BOOLEAN:
          // For a non-sequence value, each predicate is evaluated once against the original
          // context and must be true. For example, a number value followed by a false predicate
          // yields an empty Result.
          for(int i = 1; i < n.getChildCount(); i++)
            if(!eval(n.getChild(i), ctx, position, size, log).toBoolean())
              return new Result();

          return pe;

        case NULL:
          return new Result();

        default:
        }
      }

    case 17:
      {
        Result or = eval(n.getChild(0), ctx, position, size, log);

        if(n.getChildCount() == 1) // andExpr
          return or;

        // Operands sit at even child indices between operator tokens. The first true operand
        // returns true without evaluating the rest, and the result is a boolean even when the
        // operands were strings or numbers.
        if(or.toBoolean())
          return new Result(true);

        for(int i = 2; i < n.getChildCount(); i += 2)
          if(eval(n.getChild(i), ctx, position, size, log).toBoolean())
            return new Result(true);

        return new Result(false);
      }
    
    case 18:
      {
        Result and = eval(n.getChild(0), ctx, position, size, log);

        if(n.getChildCount() == 1) // equalityExpr
          return and;

        // Mirrors the or rule: the first false operand at an even index returns false, and the
        // remaining operands are skipped.
        if(!and.toBoolean())
          return new Result(false);

        for(int i = 2; i < n.getChildCount(); i += 2)
          if(!eval(n.getChild(i), ctx, position, size, log).toBoolean())
            return new Result(false);

        return new Result(true);
      }

    case 19:
    case 20:
      {
        Result c = eval(n.getChild(0), ctx, position, size, log);

        for(int i = 1; i < n.getChildCount(); i+= 2) {
          String op = n.getChild(i).getContent();
          Result c2 = eval(n.getChild(i + 1), ctx, position, size, log);
          // Comparisons chain left to right. For a = b != c, a = b is computed first, and its
          // boolean Result becomes the left operand of != c.
          boolean cr = environment.compare(c, op, c2);
          c = new Result(cr);
        }

        return c;
      }

    case 21:
      {
        Result c = eval(n.getChild(0), ctx, position, size, log);

        if(n.getChildCount() == 1) // multiplicativeExpr
          return c;

        // Operands alternate with operator tokens, so 5 - 2 + 1 gives 5, then 3, then 4. An
        // operator other than + or - leaves the running value unchanged.
        double result = c.toNumber();

        for(int i = 1; i < n.getChildCount(); i+= 2) {
          String op = n.getChild(i).getContent();
          double operand = eval(n.getChild(i + 1), ctx, position, size, log).toNumber();

          switch(op) {
          case "+":
            result += operand;
            break;

          case "-":
            result -= operand;
            break;
          }
        }

        return new Result(result);
      }

    case 22:
      {
        Result c = eval(n.getChild(0), ctx, position, size, log);

        if(n.getChildCount() == 1) // unaryExpr
          return c;

        double result = c.toNumber();

        for(int i = 1; i < n.getChildCount(); i+= 2) {
          String op = n.getChild(i).getContent();
          double operand = eval(n.getChild(i + 1), ctx, position, size, log).toNumber();

          switch(op) {
          case "*":
            result *= operand;
            break;

          case "div":
            // This is floating-point division, so dividing by zero gives infinity or NaN rather
            // than an exception.
            result /= operand;
            break;

          case "mod":
            // Java's double remainder takes the sign of the dividend, so 7 mod 3 is 1 and -7 mod 3
            // is -1.
            result %= operand;
            break;
          }
        }

        return new Result(result);
      }

    case 23:
      {
        // The operand is the last child, and each child before it counts as one negation. For --4,
        // last is 2, which is even, so the value is 4; for -4, last is 1 and the value is -4.
        int last = n.getChildCount() - 1;
        Result c = eval(n.getChild(last), ctx, position, size, log);

        if(last == 0) // unionExpr
          return c;

        double result = c.toNumber();

        if(last % 2 == 0)
          return new Result(result);

        return new Result(-result);
      }

    default:
      log.reportError(n, ctx,
        "This seems to be a bug because an unknown rule was in the query parse tree");
    }

    // Reached only after an unknown rule has been logged.
    return new Result();
  }
}
