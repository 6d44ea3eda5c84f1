/*
 * Runs the query language's built-in functions, chosen by the exact name held in a function-call
 * parse node. The number of arguments is read from the node's child count: a call with no
 * arguments has 3 children, and a call with n ≥ 1 arguments has 2n+2, with the arguments at child
 * indices 2, 4 and 6. Each argument is evaluated through the shared Environment with the caller's
 * position and size. The value is then converted with the Result methods toString, toNumber or
 * toBoolean. A wrong argument count or an unknown name goes to error, which reports against the
 * context node and returns Result.NULL.
 */
package hapl;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;

import ldom.Attribute;
import ldom.Node;

import parse.ParseNode;

/**
 * The XPath 1.0 function library.
 */
public class JavaScriptFunction implements Function {
 /**
  * The environment in which the function operates.
  */
 private Environment environment;
 
 /**
  * The environment evaluates every argument subtree, so nested expressions and nested function
  * calls recurse back through it.
  */
 public JavaScriptFunction(Environment environment) {
  this.environment = environment;
 }

 @Override
 public Result call(ParseNode structure, Node localContext, int position, int size, Logger logger) {
  // The switch compares exact strings, so a prefixed or differently cased name reaches the default
  // branch as an unknown function.
  String qName = structure.getContent();
  int childCount = structure.getChildCount();
  switch(qName) {
  case "last":
   // last() returns the context size the caller passed in, and position() returns the position, so
   // both are only as right as the caller's pair.
   if(childCount == 3) {
    // last()
    return new Result(size);
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to last function.");
   }
   
  case "position":
   if(childCount == 3) {
    // position()
    return new Result(position);
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to position function.");
   }

  case "count":
   if(childCount == 4) {
    // count(node-set)
    Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
    // Only UNION and SEQUENCE results are counted; any other type gives 0.0 rather than an error,
    // so count("abc") is 0.
    switch(result.getType()) {
    case UNION:
    case SEQUENCE:
     return new Result(result.size());
      
    default:
     return new Result(0.0);
    }
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to count function.");
   }
   
  case "id":
   return error(structure, localContext, "The id function is not supported.");

  case "local-name":
   // returns the local part of the current node
   // returns the local part of the first node in-node-set
   {
    // The context node's local name is computed for both forms, but the one-argument branch
    // overwrites it before use.
    String localName = getLocalName(localContext.getQName());
    if(childCount == 3) {
     // local-name()
     if(localName == null) {
      localName = "";
     }
     return new Result(localName);
    } else if(childCount == 4) {
     // local-name(node-set)
     Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
     localName = "";
     switch(result.getType()) { 
     // Only a SEQUENCE supplies a node, taking first(), the lowest element under the set's
     // ordering; a UNION or a scalar leaves the empty string.
     case SEQUENCE:
      NavigableSet<Node> sequence = result.getSequence();
      if(!sequence.isEmpty()) {
       Node local = sequence.first();
       // getLocalName returns null when the node has no qualified name, and the check below turns
       // that into an empty string.
       localName = getLocalName(local.getQName());
      }
      break;
      
     default:
      break;
     }
     if(localName == null) {
      localName = "";
     }
     return new Result(localName);
    } else {
     return error(structure, localContext, "Wrong number of arguments in call to local-name function.");
    }
   }
  
  case "namespace-uri":
   // returns the namespace URI of the current node
   // returns the namespace URI of the first node in node-set
   if(childCount == 3) {
    // namespace-uri()
    String namespaceURI = localContext.getURI();
    // A node without a namespace URI gives the empty string rather than null, both for the context
    // node and for a node-set argument.
    if(namespaceURI == null) {
     namespaceURI = "";
    }
    return new Result(namespaceURI);
   } else if(childCount == 4) {
    // namespace-uri(node-set)
    Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
    String namespaceURI = "";
    switch(result.getType()) { 
    case SEQUENCE:
     NavigableSet<Node> sequence = result.getSequence();
     if(!sequence.isEmpty()) {
      Node local = sequence.first();
      namespaceURI = local.getURI();
     }
     break;
     
    default:
     break;
    }
    if(namespaceURI == null) {
     namespaceURI = "";
    }
    return new Result(namespaceURI);
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to namespace-uri function.");
   }
   
  case "name":
   // returns the name of the current node
   // returns the name of the first node in node-set
   if(childCount == 3) {
    // name()
    String name = localContext.getQName();
    // Unlike local-name, name keeps any prefix: for a node named "a:b", name() gives "a:b" and
    // local-name() gives "b".
    if(name == null) {
     name = "";
    }
    return new Result(name);
   } else if(childCount == 4) {
    // name(node-set)
    Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
    String name = "";
    switch(result.getType()) { 
    case SEQUENCE:
     NavigableSet<Node> sequence = result.getSequence();
     if(!sequence.isEmpty()) {
      Node local = sequence.first();
      name = local.getQName();
     }
     break;
     
    default:
     break;
    }
    if(name == null) {
     name = "";
    }
    return new Result(name);
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to name function.");
   }
   
  case "string":
   if(childCount == 3) {
    // string()
    return new Result(localContext.toString());
   } else if(childCount == 4) {
    // string(object)
    Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
    return result.toStringResult();
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to string function.");
   }
   
  case "concat":
   // concat(string1, string2, ...)
   if(childCount >= 6) {
    StringBuilder concatenation = new StringBuilder();
    for(int child = 2; child < childCount; child += 2) {
     Result result = environment.eval(structure.getChild(child), localContext, position, size, logger);
     // Each part is appended using Result.toString() directly, the same conversion the other
     // string functions use.
     concatenation.append(result.toString());
    }
    return new Result(concatenation.toString());
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to concat function.");
   }

  case "starts-with":
   if(childCount == 6) {
    // starts-with(string1, string2)
    String string1 = environment.eval(structure.getChild(2), localContext, position, size, logger).toString();
    String string2 = environment.eval(structure.getChild(4), localContext, position, size, logger).toString();
    // Any exception, such as a null operand, is caught and the result is false.
    try {
     return new Result(string1.startsWith(string2));
    } catch (Exception e) {
     // TODO Log warning.
     return new Result(false);
    }
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to starts-with function.");
   }
   
  case "contains":
   if(childCount == 6) {
    // contains(string1, string2)
    String string1 = environment.eval(structure.getChild(2), localContext, position, size, logger).toString();
    String string2 = environment.eval(structure.getChild(4), localContext, position, size, logger).toString();
    // A null operand gives false instead of a NullPointerException from contains.
    if(string1 == null || string2 == null) {
     return new Result(false);
    } else {
     return new Result(string1.contains(string2));
    }
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to contains function.");
   }
   
  case "substring-after":
   if(childCount == 6) {
    // substring-after(string1, string2)
    String string1 = environment.eval(structure.getChild(2), localContext, position, size, logger).toString();
    String string2 = environment.eval(structure.getChild(4), localContext, position, size, logger).toString();
    try {
     // An empty second string matches at index 0, so substring-after returns the whole first
     // string and substring-before returns "".
     int loc = string1.indexOf(string2);
     if(loc < 0) {
      return new Result("");
     } else {
      return new Result(string1.substring(loc + string2.length()));
     }
    } catch (Exception e) {
     // TODO Log warning.
     return new Result("");
    }
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to substring-after function.");
   }
   
  case "substring-before":
   if(childCount == 6) {
    // substring-before(string1, string2)
    String string1 = environment.eval(structure.getChild(2), localContext, position, size, logger).toString();
    String string2 = environment.eval(structure.getChild(4), localContext, position, size, logger).toString();
    try {
     int loc = string1.indexOf(string2);
     if(loc < 0) {
      return new Result("");
     } else {
      return new Result(string1.substring(0, loc));
     }
    } catch (Exception e) {
     // TODO Log warning.
     return new Result("");
    }
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to substring-before function.");
   }
   
  case "substring":
   if(childCount == 6) {
    // substring(string1, start)
    try{
     String subject = environment.eval(structure.getChild(2), localContext, position, size, logger).toString();
     // The start is rounded and then used as a zero-based index: substring("abcde", 2) gives
     // "cde". Math.round maps NaN to 0, so a non-numeric start returns the whole string.
     int start = (int) Math.round(environment.eval(structure.getChild(4), localContext, position, size, logger).toNumber());
     if(start <= 0) {
      return new Result(subject);
     } else if(start >= subject.length()) {
      return new Result("");
     } else {
      return new Result(subject.substring(start));
     }
    } catch (Exception e) {
     // Exceptions from conversion or slicing are turned into a reported error, not thrown to the
     // caller.
     return error(structure, localContext, "Invalid arguments in call to substring function due to: " + e);
    }
   } else if(childCount == 8) {
    // substring(string1, start, end)
    try{
     String subject = environment.eval(structure.getChild(2), localContext, position, size, logger).toString();
     // A negative or zero start is clamped to 0, and a start at or past the end gives "" before
     // the third argument is evaluated.
     int start = (int) Math.round(environment.eval(structure.getChild(4), localContext, position, size, logger).toNumber());
     if(start <= 0) {
      start = 0;
     }
     if(start >= subject.length()) {
      return new Result("");
     }
     // The third value is used as an end index, not a length: substring("abcdef", 1, 4) gives
     // start 1 and end 4, which is "bcd". An end at or before the start gives "", and an end past
     // the string is clamped to its length.
     int length = (int) Math.round(environment.eval(structure.getChild(6), localContext, position, size, logger).toNumber());
     if(length <= start) {
      return new Result("");
     }
     if(length > subject.length()) {
      length = subject.length();
     }
     return new Result(subject.substring(start, length));
    } catch (Exception e) {
     return error(structure, localContext, "Invalid arguments in call to substring function due to: " + e);
    }
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to substring function.");
   }
   
  case "string-length":
   if(childCount == 3) {
    // string-length()
    return new Result(localContext.toString().length());
   } else if(childCount == 4) {
    // string-length(string)
    String string = environment.eval(structure.getChild(2), localContext, position, size, logger).toString();
    return new Result(string.length());
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to string-length function.");
   }
   
  case "normalize-space":
   if(childCount == 3) {
    // normalize-space()
    String string = localContext.toString().replaceAll("\\s+", " ").trim();
    return new Result(string);
   } else if(childCount == 4) {
    // normalize-space(string)
    String string = environment.eval(structure.getChild(2), localContext, position, size, logger).toString();
    string = string.replaceAll("\\s+", " ").trim();
    return new Result(string);
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to normalize-space function.");
   }
   
  case "translate":
   if(childCount == 8) {
    // translate(string1, string2, string3)
    String string1 = environment.eval(structure.getChild(2), localContext, position, size, logger).toString();
    String string2 = environment.eval(structure.getChild(4), localContext, position, size, logger).toString();
    String string3 = environment.eval(structure.getChild(6), localContext, position, size, logger).toString();
    // All three arguments are evaluated before translate runs, so each argument's side effects
    // happen even when the target is empty.
    return new Result(translate(string1, string2, string3));
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to translate function.");
   }

  case "boolean":
   if(childCount == 4) {
    // boolean(object) - Convert an object to a boolean
    Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
    return result.toBooleanResult();
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to boolean function.");
   }
   
  case "not":
   if(childCount == 4) {
    // not(object) - Negate the boolean value of an object
    Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
    // not inverts the Result's boolean conversion, so whatever toBoolean treats as false becomes
    // true here.
    return new Result(!result.toBoolean());
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to not function.");
   }
   
  case "true":
   if(childCount == 3) {
    // true()
    // It's always true that true returns true, so always return true.
    return new Result(true);
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to true function.");
   }

  case "false":
   if(childCount == 3) {
    // false()
    // It's always false that false returns true, so always return false.
    return new Result(false);
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to false function.");
   }

  case "lang":
   // O(n) cost for a tag with n ancestors.
   if(childCount == 4) {
    String language = environment.eval(structure.getChild(2), localContext, position, size, logger).toString();
    // The walk starts at the context node itself and climbs through getParent until it runs out of
    // ancestors. It costs one attribute lookup per ancestor.
    Node node = localContext;
    // Get the xml:lang tag from the lexically closest element that is an ancestor.
    while(node != null) {
     Attribute attr = node.getAttribute("xml:lang");
     if(attr != null) {
      String lang = attr.toString();
      if(lang != null) {
       // Matching ignores case and accepts either the whole tag or its part before the first
       // hyphen. With xml:lang "en-US", the arguments "en" and "EN-us" both give true, but "US"
       // does not.
       if(lang.equalsIgnoreCase(language)) {
        return new Result(true);
       } else {
        // If the language up to the hyphen, if there is one, matches, return true.
        int hyphen = lang.indexOf('-');
        if(hyphen >= 0) {
         String prefix = lang.substring(0, hyphen);
         if(prefix.equalsIgnoreCase(language)) {
          return new Result(true);
         }
        }
       }
      }
      // The nearest node that carries xml:lang decides on its own; a mismatch there stops the
      // search instead of climbing further.
      return new Result(false);
     }

     node = node.getParent();
    }
    
    // If no tag is found, do not match.
    return new Result(false);
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to lang function.");
   }

  case "number":
   if(childCount == 3) {
    // number()
    return new Result(localContext.toNumber());
   } else if(childCount == 4) {
    // number(object)
    Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
    return result.toNumberResult();
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to number function.");
   }
   
  case "sum":
   // sum(node-set) - Returns the sum of the values of a node-set
   if(childCount == 4) {
    Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
    double sum = 0;
    // A UNION sums each member's numeric value, and a SEQUENCE wraps each node in a Result first.
    // Any other type gives 0.0, so sum(5) is 0, not 5.
    switch(result.getType()) {
    case UNION:
     for(Result element : result.getUnion()) {
      sum += element.toNumber();
     }
     return new Result(sum);
      
    case SEQUENCE:
     NavigableSet<Node> sequence = result.getSequence();
     for(Node element : sequence) {
      Result elementResult = new Result(element);
      sum += elementResult.toNumber();
     }
     return new Result(sum);
     
    default:
     return new Result(0.0);
    }
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to sum function.");
   }
   
  case "floor":
   // floor(number)
   if(childCount == 4) {
    Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
    double value = result.toNumber();
    return new Result(Math.floor(value));
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to floor function.");
   }
   
  case "ceiling":
   // ceiling(number)
   if(childCount == 4) {
    Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
    double value = result.toNumber();
    return new Result(Math.ceil(value));
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to ceiling function.");
   }
   
  case "round":
   // round(number)
   if(childCount == 4) {
    Result result = environment.eval(structure.getChild(2), localContext, position, size, logger);
    double value = result.toNumber();
    // NaN and infinities pass through unchanged, because Math.round would turn NaN into 0 and
    // infinities into the long limits. Other values round half up, so 2.5 gives 3 and -2.5 gives
    // -2.
    return new Result(Double.isNaN(value) || Double.isInfinite(value) ? value : Math.round(value));
   } else {
    return error(structure, localContext, "Wrong number of arguments in call to round function.");
   }
   
  default:
   // An unrecognised name is reported with the name in the message, and the call yields
   // Result.NULL.
   return error(structure, localContext, "Unknown function " + qName);
  }
 }

 /**
  * Find the local name of a possibly namespace prefixed tag.
  * 
  * @param prefixed The prefixed tag.
  * @return The local name.
  */
 private static String getLocalName(String prefixed) {
  // A null name stays null so that callers can tell "no name" apart from an empty one.
  if(prefixed == null) {
   return null;
  }
  int colon = prefixed.indexOf(':');
  if(colon < 0) {
   return prefixed;
  }
  // Only the first colon splits the name, so "a:b:c" gives "b:c", and a name with no colon comes
  // back unchanged.
  return prefixed.substring(colon + 1);
 }
 
 /**
  * Replace a subset of characters.
  * 
  * @param target The string to be translated.
  * @param original The old character set.
  * @param replacements The new character set.
  * @return The string with all original characters replaced.
  */
 public static String translate(String target, String original, String replacements) {
  // TODO Add logging.
  if(target == null || target.isEmpty()) {
   // An empty target gives "" and an empty character set returns the target unchanged. A null
   // replacement set counts as empty, so every listed character is deleted.
   return "";
  }
  if(original == null || original.isEmpty()) {
   return target;
  }
  if(replacements == null) {
   replacements = "";
  }
  Map<Character, Character> mapping = new HashMap<>();
  char[] characters1 = original.toCharArray();
  char[] characters2 = replacements.toCharArray();
  // Walk backwards so the first occurrence of a character wins.
  for (int i = characters1.length - 1; i >= 0; i--) {
   if(i < characters2.length) {
    mapping.put(characters1[i], characters2[i]);
   } else {
    // Characters with no counterpart in the replacement set map to null, which marks them for
    // deletion: translate("abc", "bc", "X") gives "aX".
    mapping.put(characters1[i], null);
   }
  }
  char[] result = target.toCharArray();
  // The buffer is sized to the target because the output never gets longer; index counts only the
  // characters kept.
  char[] resultTemp = new char[result.length];
  int index = 0;
  for (int i = 0; i < result.length; i++) {
   Character c = result[i];
   if(mapping.containsKey(c)) {
    Character replacement = mapping.get(c);
    if(replacement != null) {
     resultTemp[index++] = replacement;
    }
   } else {
    resultTemp[index++] = c;
   }
  }
  // Only the first index characters are copied, which drops the unused tail left by deletions.
  return new String(resultTemp, 0, index);
 }

 public static Result error(ParseNode structure, Node localContext, String message) {
  // The error is reported through the context node rather than a Logger, and the shared
  // Result.NULL is returned, so callers see a NULL-typed result.
  localContext.reportError(structure, message);
  return Result.NULL;
 }
}
