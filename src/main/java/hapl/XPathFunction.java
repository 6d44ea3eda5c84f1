/*
 * Evaluates calls to the XPath 1.0 core functions by name. call reads the function name from the
 * parse node and checks the argument count against the node's child count. It evaluates each
 * argument subtree through the shared Environment with the same context node, position, size and
 * logger, then converts the outcome to a string, number, boolean or node count as the function
 * needs. Wrong argument counts, the unsupported id function, unknown names and exceptions inside
 * substring all go through error, which reports on the context node and returns Result.NULL. The
 * static helpers getLocalName and translate do the string work for local-name and translate.
 */
package hapl;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;

import ldom.Attribute;
import ldom.Node;

import parse.ParseNode;

public class XPathFunction implements Function {
  /**
   * Evaluator for every argument subtree; call passes it the caller's context node, position and
   * size unchanged, so arguments see the same context as the call itself.
   */
  private Environment environment; 

  public XPathFunction(Environment environment) {
    this.environment = environment;
  }

  /**
   * Arguments sit at even child indices starting at 2, so a child count of 3 means no argument, 4
   * one, 6 two and 8 three. Every case checks that count before evaluating anything. position is
   * zero-based, and size is what last() reports.
   */
  public Result call(ParseNode n, Node ctx, int position, int size, Logger log) {
    String name = n.getContent();
    int childCount = n.getChildCount();

    switch(name) {
    case "last":
      // last() takes no argument and answers the context size directly.
      if(childCount == 3)
        return new Result(size);

      return error(n, ctx,
 "Wrong number of arguments in call to " + name + " function.");

    case "position":
      // position is held zero-based, so the first node in the context reports 1.
      if(childCount == 3)
        return new Result(position + 1); // This is how the answer is expected.

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "count":
      if(childCount == 4) {
        Result c = environment.eval(n.getChild(2), ctx, position, size, log);

        // Only node sets are counted; any other result type, such as a string or number, counts as
        // zero.
        switch(c.getType()) {
        case UNION:
        case SEQUENCE:
          return new Result(c.size());

        default:
          return new Result(0.0);
        }
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "id":
      return error(n, ctx,
        "The " + name + " function is not supported.");

    case "local-name":
      {
        // The context node's local name serves the no-argument form; the one-argument form
        // overwrites it with "" before looking at its argument.
        String localName = getLocalName(ctx.getQName());

        if(childCount == 3) {
          return new Result((localName != null) ? localName : "");
        }
        else if(childCount == 4) {
          Result c = environment.eval(n.getChild(2), ctx, position, size, log);
          localName = "";

          // Only a SEQUENCE result supplies a node, the first in the set's order; an empty set or
          // any other type, UNION included, leaves the empty string.
          switch(c.getType()) {
          case SEQUENCE:
            {
              NavigableSet<Node> seq = c.getSequence();

              if(!seq.isEmpty())
                localName = getLocalName(seq.first().getQName());

              break;
            }

          default:
          }
          
          return new Result((localName != null) ? localName : "");
        }

        return error(n, ctx,
          "Wrong number of arguments in call to " + name + " function.");
      }

    case "namespace-uri":
      if(childCount == 3) {
        // A null URI from the node becomes "", so this form always yields a string.
        String uri = ctx.getURI();
        return new Result((uri != null) ? uri : "");
      }
      else if(childCount == 4) {
        Result c = environment.eval(n.getChild(2), ctx, position, size, log);
        String uri = "";

        // As with local-name, only the first node of a non-empty SEQUENCE counts; everything else
        // yields "".
        switch(c.getType()) {
        case SEQUENCE:
          {
            NavigableSet<Node> seq = c.getSequence();

            if(!seq.isEmpty())
              uri = seq.first().getURI();

            break;
          }

        default:
        }

        return new Result((uri != null) ? uri : "");
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "name":
      if(childCount == 3) {
        // name gives the full qualified name, prefix included, where local-name strips the prefix.
        String ret = ctx.getQName();
        return new Result((ret != null) ? ret : "");
      }
      else if(childCount == 4) {
        Result c = environment.eval(n.getChild(2), ctx, position, size, log);
        String ret = "";

        switch(c.getType()) {
        case SEQUENCE:
          {
            NavigableSet<Node> seq = c.getSequence();

            if(!seq.isEmpty())
              ret = seq.first().getQName();

            break;
          }

        default:
        }

        return new Result((ret != null) ? ret : "");
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "string":
      if(childCount == 3) {
        // With no argument the context node is converted with its own toString.
        return new Result(ctx.toString());
      }
      else if(childCount == 4) {
        return environment.eval(n.getChild(2), ctx, position, size, log).toStringResult();
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "concat":
      // concat needs at least two arguments; the loop steps by 2 over the even argument indices
      // and appends each converted result in order.
      if(childCount >= 6) {
        StringBuilder s = new StringBuilder();

        for(int i = 2; i < childCount; i += 2)
          s.append(environment.eval(n.getChild(i), ctx, position, size, log).toString());

        return new Result(s.toString());
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "starts-with":
      if(childCount == 6) {
        String s1 = environment.eval(n.getChild(2), ctx, position, size, log).toString();
        String s2 = environment.eval(n.getChild(4), ctx, position, size, log).toString();

        // Any exception, such as the one startsWith throws when its argument is null, yields false
        // rather than an error report.
        try {
          return new Result(s1.startsWith(s2));
        }
        catch(Exception e) {
          return new Result(false);
        }
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "contains":
      if(childCount == 6) {
        String s1 = environment.eval(n.getChild(2), ctx, position, size, log).toString();
        String s2 = environment.eval(n.getChild(4), ctx, position, size, log).toString();

        // Null strings count as not contained rather than raising an error.
        if((s1 == null) || (s2 == null))
          return new Result(false);

        return new Result(s1.contains(s2));
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "substring-after":
      if(childCount == 6) {
        String s1 = environment.eval(n.getChild(2), ctx, position, size, log).toString();
        String s2 = environment.eval(n.getChild(4), ctx, position, size, log).toString();

        try {
          // Example: s1 "key=value" and s2 "=" give st 3, so the result starts at 3 + 1 and is
          // "value". An empty s2 matches at 0 and returns all of s1; no match gives "".
          int st = s1.indexOf(s2);

          if(st < 0)
            return new Result("");
            
          return new Result(s1.substring(st + s2.length()));
        }
        catch(Exception e) {
          return new Result("");
        }
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "substring-before":
      if(childCount == 6) {
        String s1 = environment.eval(n.getChild(2), ctx, position, size, log).toString();
        String s2 = environment.eval(n.getChild(4), ctx, position, size, log).toString();

        try {
          // Example: s1 "key=value" and s2 "=" give st 3 and the result "key"; an empty s2 matches
          // at 0 and gives "".
          int st = s1.indexOf(s2);

          if(st < 0)
            return new Result("");
            
          return new Result(s1.substring(0, st));
        }
        catch(Exception e) {
          return new Result("");
        }
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "substring":
      if(childCount == 6) {
        try {
          String s = environment.eval(n.getChild(2), ctx, position, size, log).toString();
          // The start is rounded to the nearest whole number and cast to int; a NaN start rounds
          // to 0 and so keeps the whole string.
          int st = (int)Math.round(environment.eval(n.getChild(4), ctx, position, size, log).toNumber());

          // NOTE: 1 based
          if(st <= 1)
            return new Result(s);

          // A start past the last character leaves nothing; otherwise positions count from 1, so
          // "hello" with start 2 becomes substring(1), "ello".
          if(st > s.length())
            return new Result("");
            
          return new Result(s.substring(st - 1));
        }
        catch(Exception e) {
          return error(n, ctx,
            "Invalid arguments in call to " + name + " function due to: " + e);
        }
      }

      if(childCount == 8) {
        try {
          String s = environment.eval(n.getChild(2), ctx, position, size, log).toString();
          int st = (int)Math.round(environment.eval(n.getChild(4), ctx, position, size, log).toNumber());
          // from keeps the requested start, so that once st is clamped to 1 the length can be cut
          // by the positions that lay before 1.
          int len, from = st;

          // NOTE: 1 based
          if(st <= 1)
            st = 1;

          // The length argument is evaluated only when the start falls within the string.
          if(st > s.length())
            return new Result("");

          // Example: "hello" with start 0 and length 3 gives from 0, st 1 and len 3 - 1 = 2, so
          // the result is "he"; positions 0 to 2 were asked for and only 1 and 2 exist.
          len = (int)Math.round(environment.eval(n.getChild(6), ctx, position, size, log).toNumber()) - (st - from);

          if(len <= 0)
            return new Result("");

          // The end is clipped to the string: "hello" with start 2 and length 10 gives len 5 - 1 =
          // 4 and the result "ello".
          if(st - 1 + len > s.length())
            len = s.length() - (st - 1);

          return new Result(s.substring(st - 1, st - 1 + len));
        }
        catch(Exception e) {
          // Any failure while evaluating or slicing is reported with the exception's text and
          // yields Result.NULL.
          return error(n, ctx,
            "Invalid arguments in call to " + name + " function due to: " + e);
        }
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "string-length":
      if(childCount == 3) {
        // Length is counted in UTF-16 code units, as String.length counts.
        return new Result(ctx.toString().length());
      }
      else if(childCount == 4) {
        return new Result(environment.eval(n.getChild(2), ctx, position, size, log).toString().length());
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "normalize-space":
      if(childCount == 3) {
        // Each run of whitespace matched by the regular expression \s collapses to one space and
        // the ends are trimmed, so "  a \n b " becomes "a b".
        return new Result(ctx.toString().replaceAll("\\s+", " ").trim());
      }
      else if(childCount == 4) {
        String s = environment.eval(n.getChild(2), ctx, position, size, log).toString();
        return new Result(s.replaceAll("\\s+", " ").trim());
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "translate":
      if(childCount == 8) {
        String s1 = environment.eval(n.getChild(2), ctx, position, size, log).toString();
        String s2 = environment.eval(n.getChild(4), ctx, position, size, log).toString();
        String s3 = environment.eval(n.getChild(6), ctx, position, size, log).toString();

        // All three arguments are converted to strings before translate maps characters.
        return new Result(translate(s1, s2, s3));
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "boolean":
      if(childCount == 4) {
        return environment.eval(n.getChild(2), ctx, position, size, log).toBooleanResult();
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "not":
      if(childCount == 4) {
        return new Result(!environment.eval(n.getChild(2), ctx, position, size, log).toBoolean());
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "true":
      if(childCount == 3) {
        return new Result(true);
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "false":
      if(childCount == 3) {
        return new Result(false);
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "lang":
      if(childCount == 4) {
        String lang = environment.eval(n.getChild(2), ctx, position, size, log).toString();

        // Walks from the context node up through its parents; the nearest node carrying xml:lang
        // decides the result, and no farther ancestor is consulted.
        for(Node node = ctx; node != null; node = node.getParent()) {
          Attribute a = node.getAttribute("xml:lang");

          if(a != null) {
            String s = a.toString();

            if(s == null)
              return new Result(false);

            // Comparison ignores case and also accepts a match on the part before the first '-',
            // so an attribute "en-US" matches "en", but an attribute "en" does not match "en-US".
            if(s.equalsIgnoreCase(lang))
              return new Result(true);

            int pos = s.indexOf('-');

            if(pos < 0)
              return new Result(false);

            return new Result(s.substring(0, pos).equalsIgnoreCase(lang));
          }
        }

        // No node in the chain carries xml:lang, so the answer is false.
        return new Result(false);
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "number":
      if(childCount == 3) {
        return new Result(ctx.toNumber());
      }
      else if(childCount == 4) {
        return environment.eval(n.getChild(2), ctx, position, size, log).toNumberResult();
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "sum":
      if(childCount == 4) {
        Result c = environment.eval(n.getChild(2), ctx, position, size, log);

        double sum = 0;

        // A UNION sums the numeric value of each member result, a SEQUENCE wraps each node in a
        // Result to convert it, and any other type sums to 0.
        switch(c.getType()) {
        case UNION:
          for(Result r : c.getUnion())
            sum += r.toNumber();
      
          return new Result(sum);

        case SEQUENCE:
          NavigableSet<Node> s = c.getSequence();

          for(Node node : s)
            sum += new Result(node).toNumber();
      
          return new Result(sum);

        default:
          return new Result(0.0);
        }
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "floor":
      if(childCount == 4) {
        double d = environment.eval(n.getChild(2), ctx, position, size, log).toNumber();
        return new Result(Math.floor(d));
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "ceiling":
      if(childCount == 4) {
        double d = environment.eval(n.getChild(2), ctx, position, size, log).toNumber();
        return new Result(Math.ceil(d));
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    case "round":
      if(childCount == 4) {
        double d = environment.eval(n.getChild(2), ctx, position, size, log).toNumber();
        // NaN and infinities pass through unchanged; otherwise Math.round rounds halves upward, so
        // 2.5 gives 3 and -2.5 gives -2. The conditional expression widens the long from
        // Math.round to double.
        return new Result(Double.isNaN(d) || Double.isInfinite(d) ? d : Math.round(d));
      }

      return error(n, ctx,
        "Wrong number of arguments in call to " + name + " function.");

    default:
    }

    // Names not matched by any case above end here.
    return error(n, ctx,
      "Unknown function " + name);
  }

  /**
   * Strips everything up to and including the first colon, so "xs:string" gives "string"; a name
   * without a colon is returned as is, and null stays null.
   */
  private static String getLocalName(String s) {
    if(s == null)
      return null;

    int pos = s.indexOf(':');

    if(pos < 0)
      return s;

    return s.substring(pos + 1);
  }

  /**
   * Maps each character of v1 found in v2 to the character at the same index in v3, dropping it
   * when v3 is shorter; characters not in v2 are copied. Example: "bar" with "abc" and "ABC" gives
   * "BAr", and "--aaa--" with "abc-" and "ABC" gives "AAA" because '-' has no partner.
   */
  public static String translate(String v1, String v2, String v3) {
    // A null or empty v1 gives "", and a null or empty v2 leaves v1 unchanged; a null v3 acts as
    // "", which removes every character listed in v2.
    if((v1 == null) || v1.isEmpty())
      return "";
    else if((v2 == null) || v2.isEmpty())
      return v1;

    if(v3 == null)
      v3 = "";

    Map<Character, Character> map = new HashMap<Character, Character>();
    char[] c2 = v2.toCharArray();
    char[] c3 = v3.toCharArray();

    // Filling from the last index down lets the first occurrence of a repeated character in v2
    // win: with v2 "aa" and v3 "xy", 'a' ends up mapped to 'x'.
    for(int i = c2.length - 1; i >= 0; i--)
      if(i < c3.length)
        map.put(c2[i], c3[i]);
      else
        map.put(c2[i], null);

    char[] c1 = v1.toCharArray();
    // The output is never longer than v1, so a buffer of its length suffices and j counts how much
    // of it is filled.
    char[] cr = new char[c1.length];
    int j = 0;

    for(int i = 0; i < c1.length; i++) {
      Character c = c1[i];

      // containsKey tells a deleted character, mapped to null, apart from one with no entry at
      // all, which get alone could not.
      if(map.containsKey(c)) {
        c = map.get(c);

        if(c != null)
          cr[j++] = c;
      }
      else
        cr[j++] = c;
    }

    return new String(cr, 0, j);
  }

  /**
   * Reports text against the parse node through the context node, then hands back Result.NULL as
   * the value of the failed call.
   */
  public static Result error(ParseNode n, Node ctx, String text) {
    ctx.reportError(n, text);
    return Result.NULL;
  }
}
