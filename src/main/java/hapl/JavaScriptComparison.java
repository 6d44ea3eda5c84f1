/*
 * Compares query results under JavaScript-style rules, with operand types ranked UNION, SEQUENCE,
 * STRING, NUMBER, BOOLEAN. When either side is a union or node sequence, the comparison is
 * existential: it holds if any member or node satisfies it against the other side, and an empty
 * collection never does. For two scalars, the type ranked later decides the conversion. A pair
 * given in the opposite order is swapped with reverseOperator, so each type combination is handled
 * in one branch. NULL affects only the strict operators.
 */
package hapl;

import java.util.ArrayList;
import java.util.NavigableSet;

import ldom.Node;

public class JavaScriptComparison implements Comparison {

   @Override
   public boolean compare(Result r1, String operator, Result r2) {
      Type t1 = r1.getType();
      Type t2 = r2.getType();
      // A NULL operand answers strict operators by type equality alone: null === null and null <<=
      // null are true, and null !== 5 and null << 5 are true. Every non-strict operator gives
      // false.
      if (t1 == Type.NULL || t2 == Type.NULL) {
         switch (operator){
         case "===":
         case "<<=":
         case ">>=":
            return t1 == t2;
         case "!==":
         case "<<":
         case ">>":
            return t1 != t2;
         }
         return false;
      }
      ArrayList<Result> union1;
      ArrayList<Result> union2;
      NavigableSet<Node> nodes1;
      NavigableSet<Node> nodes2;
      String s;
      double x;
      boolean b;
      switch (t1) {
      case UNION: 
         switch (t2) {
         case UNION:
            union1 = r1.getUnion();
            union2 = r2.getUnion();
            if (union1.isEmpty() || union2.isEmpty())
               return false;
            // The nested loops stop at the first matching pair, so a union of 1 and 5 compared <
            // to a union of 3 is true because 1 < 3.
            for (Result u1 : union1)
               for (Result u2 : union2)
                  if (compare(u1, operator, u2))
                     return true;
            return false;
         case SEQUENCE:
         case STRING:
         case NUMBER:
         case BOOLEAN:
            union1 = r1.getUnion();
            if (union1.isEmpty())
               return false;
            for (Result u1 : union1)
               if (compare(u1, operator, r2))
                  return true;
            return false;
         case NULL:
            return false;
         }
         return false;
      case SEQUENCE:
         switch (t2) {
         case UNION:
            union2 = r2.getUnion();
            if (union2.isEmpty())
               return false;
            for (Result u2 : union2)
               if (compare(r1, operator, u2))
                  return true;
            return false;
         case SEQUENCE:
            nodes1 = r1.getSequence();
            nodes2 = r2.getSequence();
            if (nodes1.isEmpty() || nodes2.isEmpty())
               return false;
            for (Node n1 : nodes1)
               for (Node n2 : nodes2)
                  if (n1.compareTo(n2, operator))
                     return true;
            return false;
         case STRING:
            nodes1 = r1.getSequence();
            s = r2.toString();
            if (nodes1.isEmpty() || s == null)
               return false;
            for (Node n1 : nodes1)
               if (n1.compareTo(s, operator))
                  return true;
            return false;
         case NUMBER:
            nodes1 = r1.getSequence();
            x = r2.toNumber();
            // A NaN right operand returns false at once, before any node is compared.
            if (nodes1.isEmpty() || Double.isNaN(x))
               return false;
            for (Node n1 : nodes1)
               if (n1.compareTo(x, operator))
                  return true;
            return false;
         case BOOLEAN:
            // No emptiness check is needed here, because an empty sequence just leaves the loop
            // and returns false.
            nodes1 = r1.getSequence();
            b = r2.toBoolean();
            for (Node n1 : nodes1)
               if (n1.compareTo(b, operator))
                  return true;
            return false;
         case NULL:
            return false;
         }
         return false;
      case STRING:
         switch (t2) {
         case UNION:
         case SEQUENCE:
            // Swapping lets the sequence and union branches do the work: "a" < seq is evaluated as
            // seq > "a".
            String revOperator = reverseOperator(operator);
            return compare(r2, revOperator, r1);
         case STRING:
            String s1 = r1.toString();
            String s2 = r2.toString();
            return applyOperator(operator, s1.compareTo(s2));
         case NUMBER:
            // A string against a number is compared with both sides converted to numbers.
            double x1 = r1.toNumber();
            double x2 = r2.toNumber();
            return applyOperator(operator, x1, x2);
         case BOOLEAN:
            // Against a boolean, both sides become booleans, and Boolean.compare orders false
            // before true.
            boolean b1 = r1.toBoolean();
            boolean b2 = r2.toBoolean();
            return applyOperator(operator, Boolean.compare(b1, b2));
         case NULL:
            return false;
         }
         return false;
      case NUMBER:
         switch (t2) {
         case UNION:
         case SEQUENCE:
         case STRING:
            String revOperator = reverseOperator(operator);
            return compare(r2, revOperator, r1);
         case NUMBER:
            double x1 = r1.toNumber();
            double x2 = r2.toNumber();
            return applyOperator(operator, x1, x2);
         case BOOLEAN:
            boolean b1 = r1.toBoolean();
            boolean b2 = r2.toBoolean();
            return applyOperator(operator, Boolean.compare(b1, b2));
         case NULL:
            return false;
         }
         return false;
      case BOOLEAN:
         switch (t2) {
         case UNION:
         case SEQUENCE:
         case STRING:
         case NUMBER:
            String revOperator = reverseOperator(operator);
            return compare(r2, revOperator, r1);
         case BOOLEAN:
            boolean b1 = r1.toBoolean();
            boolean b2 = r2.toBoolean();
            return applyOperator(operator, Boolean.compare(b1, b2));
         case NULL:
            return false;
         }
         return false;
      case NULL:
         switch (t2) {
         case NULL:
            return true;
         }
         return false;
      }
      return false;
   }

   @Override
   public boolean applyOperator(String operator, int result) {
      switch (operator) {
      case "=":
      case "==":
      case "===":
         return result == 0;
      case "!=":
      case "<>":
      case "!==":
         return result != 0;
      case "<":
      case "<<":
         return result < 0;
      case "<=":
      case "<<=":
         return result <= 0;
      case ">":
      case ">>":
         return result > 0;
      case ">=":
      case ">>=":
         return result >= 0;
      }
      return false;
   }

   @Override
   public String reverseOperator(String operator) {
      switch (operator) {
      case "<":
         return ">";
      case "<<":
         return ">>";
      case "<=":
         return ">=";
      case "<<=":
         return ">>=";
      case ">":
         return "<";
      case ">>":
         return "<<";
      case ">=":
         return "<=";
      case ">>=":
         return "<<=";
      default:
         return operator;
      }
   }

   @Override
   public boolean isStrict(String operator) {
      switch (operator){
      case "===":
      case "<<=":
      case ">>=":
      case "!==":
      case "<<":
      case ">>":
        return true;
      default:
        return false;
      }
   }

}
