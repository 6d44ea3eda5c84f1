/*
 * Decides comparisons between two evaluation results under XPath-style rules, for the equality
 * operators =, ==, != and <> and the ordering operators <, <=, > and >=. compare dispatches first
 * on the operator and then on the pair of Result tags. Node sets and unions match when any one
 * pair of items satisfies the operator. NULL never matches, and an empty collection matches only
 * against a boolean, where it counts as false. A scalar on the left is swapped to the right with
 * reverseOperator, so only collection-first cases are coded directly. Strings go through
 * compareStrings, numbers through the applyOperator overload taking two doubles, and booleans
 * through Boolean.compare and applyOperator(String, int).
 */
package hapl;

import java.util.ArrayList;
import java.util.NavigableSet;

import ldom.Node;

/**
 * Implementation of comparison for XPath
 */
public class XPathComparison implements Comparison {
    /**
     * Returns whether op holds between res1 and res2; an unknown operator gives false without
     * looking at the operands. Both results are dereferenced at once, so neither may be null.
     */
    @Override
    public boolean compare(Result res1, String op, Result res2) {
        Type type1 = res1.getType(), type2 = res2.getType();
        switch (op) {
            case "=", "==", "!=", "<>", "<", "<=", ">", ">=" -> {
                    // comparison operators
                    switch (type1) {
                        case UNION:
                            switch(type2) {
                                case UNION:
                                    // getUnion is only called here on results already known to be
                                    // UNION, where it returns the member list.
                                    ArrayList<Result> union1 = res1.getUnion();
                                    ArrayList<Result> union2 = res2.getUnion();
                                    if(union1.isEmpty() || union2.isEmpty())
                                        return false;
                                    // Existential match: each member of one union is tried against
                                    // each member of the other through their string forms,
                                    // stopping at the first pair that satisfies op. Example:
                                    // unions [1, 5] and [3] under "<" match because 1 < 3.
                                    for(Result result1 : union1)
                                        for(Result result2 : union2)
                                            if(compareStrings(op, result1.toString(), result2.toString()))
                                                return true;
                                    return false;
                                case SEQUENCE:
                                    union1 = res1.getUnion();
                                    NavigableSet<Node> sequence2 = res2.getSequence();
                                    if(union1.isEmpty() || sequence2.isEmpty())
                                        return false;
                                    for(Result result1 : union1)
                                        for(Node n2 : sequence2)
                                            if(compareStrings(op, result1.toString(), n2.toString()))
                                                return true;
                                    return false;
                                case STRING:
                                    union1 = res1.getUnion();
                                    String text2 = res2.toString();
                                    if(union1.isEmpty() || text2 == null)
                                        return false;
                                    // Each member's string is tested against the text, so "="
                                    // means exact text equality while ordering operators compare
                                    // both sides numerically.
                                    for(Result result1 : union1)
                                        if(compareStrings(op, result1.toString(), text2))
                                            return true;
                                    return false;
                                case NUMBER:
                                    union1 = res1.getUnion();
                                    double number2 = res2.toNumber();
                                    if(union1.isEmpty() || Double.isNaN(number2))
                                        return false;
                                    // Each member is parsed as a number; unparseable text becomes
                                    // NaN and is still passed to applyOperator rather than
                                    // skipped.
                                    for(Result result1 : union1) {
                                        double number1;
                                        try {
                                            number1 = Double.parseDouble(result1.toString());
                                        } catch (Exception e) {
                                            number1 = Double.NaN;
                                        }
                                        if(applyOperator(op, number1, number2))
                                            return true;
                                    }
                                    return false;
                                case BOOLEAN:
                                    // Against a boolean, the whole union is reduced to one truth
                                    // value, which is true whenever its member list is non-empty,
                                    // and Boolean.compare orders false before true. Example: an
                                    // empty union "<" true gives compare(false, true) = -1, so the
                                    // result is true.
                                    return applyOperator(op, Boolean.compare(res1.toBoolean(), res2.toBoolean()));
                                case NULL:
                                    // A NULL operand never matches, whatever the operator.
                                    return false;
                            }
                            break;
                        case SEQUENCE:
                            switch(type2) {
                                case UNION:
                                    var sequence1 = res1.getSequence();
                                    var union2 = res2.getUnion();
                                    if(sequence1.isEmpty() || union2.isEmpty())
                                        return false;
                                    // Uses the same pairwise search as for two unions, with node
                                    // strings on the left.
                                    for(var n1 : sequence1)
                                        for(var result2 : union2)
                                            if(compareStrings(op, n1.toString(), result2.toString()))
                                                return true;
                                    return false;
                                case SEQUENCE:
                                    sequence1 = res1.getSequence();
                                    var sequence2 = res2.getSequence();
                                    if(sequence1.isEmpty() || sequence2.isEmpty())
                                        return false;
                                    // Two node sets match if any node of the first and any node of
                                    // the second satisfy op. With "!=", sets whose nodes read "a",
                                    // "b" and "a" match, because "b" differs from "a".
                                    for(Node n1 : sequence1)
                                        for(Node n2 : sequence2)
                                            if(compareStrings(op, n1.toString(), n2.toString()))
                                                return true;
                                    return false;
                                case STRING:
                                    sequence1 = res1.getSequence();
                                    String text2 = res2.toString();
                                    if(sequence1.isEmpty() || text2 == null)
                                        return false;
                                    for(Node n1 : sequence1)
                                        if(compareStrings(op, n1.toString(), text2))
                                            return true;
                                    return false;
                                case NUMBER:
                                    sequence1 = res1.getSequence();
                                    double number2 = res2.toNumber();
                                    // If the right side is not a number, the test ends with false
                                    // before any node is parsed.
                                    if(sequence1.isEmpty() || Double.isNaN(number2))
                                        return false;
                                    for(Node n1 : sequence1) {
                                        double number1;
                                        try {
                                            number1 = Double.parseDouble(n1.toString());
                                        } catch (Exception e) {
                                            number1 = Double.NaN;
                                        }
                                        if(applyOperator(op, number1, number2))
                                            return true;
                                    }
                                    return false;
                                case BOOLEAN:
                                    // As with unions, the node set counts as true when it holds at
                                    // least one node.
                                    return applyOperator(op, Boolean.compare(res1.toBoolean(), res2.toBoolean()));
                                case NULL:
                                    return false;
                            }
                            break;
                        case STRING:
                            switch(type2) {
                                case UNION:
                                case SEQUENCE:
                                    // Collections are handled only in the collection-first
                                    // branches, so the operands are swapped and the direction
                                    // flipped: "5" < nodes becomes nodes > "5". Equality operators
                                    // pass through reverseOperator unchanged.
                                    return compare(res2, reverseOperator(op), res1);
                                case STRING:
                                    // Two strings: "=" compares the exact text, while "<" compares
                                    // them as numbers, so "10" < "9" is false.
                                    return compareStrings(op, res1.toString(), res2.toString());
                                case NUMBER:
                                    // A string against a number is compared numerically, and text
                                    // that does not parse becomes NaN.
                                    return applyOperator(op, res1.toNumber(), res2.toNumber());
                                case BOOLEAN:
                                    // Equality with a boolean converts both sides to truth values,
                                    // so any non-empty string equals true. Ordering converts both
                                    // sides to numbers, with true as 1.0 and false as 0.0.
                                    if(isEqualityOperator(op))
                                        return applyOperator(op, Boolean.compare(res1.toBoolean(), res2.toBoolean()));
                                    return applyOperator(op, res1.toNumber(), res2.toNumber());
                                case NULL:
                                    return false;
                            }
                            break;
                        case NUMBER:
                            switch(type2) {
                                case UNION:
                                case SEQUENCE:
                                    return compare(res2, reverseOperator(op), res1);
                                case STRING:
                                case NUMBER:
                                    // A number against a string or a number is compared as two
                                    // doubles.
                                    return applyOperator(op, res1.toNumber(), res2.toNumber());
                                case BOOLEAN:
                                    // Equality against a boolean uses truth values, where 0 and
                                    // NaN count as false and other numbers as true. Example: 2 =
                                    // true holds, but 2 > true compares 2.0 with 1.0.
                                    if(isEqualityOperator(op))
                                        return applyOperator(op, Boolean.compare(res1.toBoolean(), res2.toBoolean()));
                                    return applyOperator(op, res1.toNumber(), res2.toNumber());
                                case NULL:
                                    return false;
                            }
                            break;
                        case BOOLEAN:
                            switch(type2) {
                                case UNION:
                                case SEQUENCE:
                                    return compare(res2, reverseOperator(op), res1);
                                case STRING:
                                case NUMBER:
                                case BOOLEAN:
                                    // Between a boolean and any scalar, equality compares truth
                                    // values and ordering compares numeric values, the same rule
                                    // as in the string and number branches.
                                    if(isEqualityOperator(op))
                                        return applyOperator(op, Boolean.compare(res1.toBoolean(), res2.toBoolean()));
                                    return applyOperator(op, res1.toNumber(), res2.toNumber());
                                case NULL:
                                    return false;
                            }
                            break;
                        case NULL:
                            return false;
                    }
            }
            default -> {
                // unknown operators never match
                return false;
            }
        }
        // Reached only when an inner switch has no case for a tag; such comparisons are false.
        return false;
    }

    // Strings are compared as such for equality, and as numbers for order.
    private boolean compareStrings(String op, String text1, String text2) {
        // Example: "1.0" = "1" is false because the texts differ, while "1.0" <= "1" is true
        // numerically; String.compareTo is also case-sensitive.
        if(isEqualityOperator(op))
            return applyOperator(op, text1.compareTo(text2));
        // Each string is parsed through a temporary Result, so unparseable text becomes NaN
        // instead of throwing.
        return applyOperator(op, new Result(text1).toNumber(), new Result(text2).toNumber());
    }

    /**
     * Marks the four operators whose outcome does not depend on operand order; elsewhere in this
     * class they also select exact-text or truth-value comparison over numeric comparison.
     */
    private boolean isEqualityOperator(String op) {
        return switch (op) {
            case "=", "==", "!=", "<>" -> true;
            default -> false;
        };
    }

    /**
     * Maps the sign of a comparison to the operator's truth value, where cmp < 0 means the left
     * side is smaller. Unknown operators give false.
     */
    @Override
    public boolean applyOperator(String op, int cmp) {
        return switch (op) {
            case "=", "==" -> cmp == 0;
            case "!=", "<>" -> cmp != 0;
            case "<" -> cmp < 0;
            case "<=" -> cmp <= 0;
            case ">" -> cmp > 0;
            case ">=" -> cmp >= 0;
            default -> false;
        };
    }

    /**
     * Flips only the direction of ordering operators, so that a op b has the same outcome as b
     * reverse(op) a; equality and unknown operators come back as given.
     */
    @Override
    public String reverseOperator(String op) {
        return switch (op) {
            case "<" -> ">";
            case "<=" -> ">=";
            case ">" -> "<";
            case ">=" -> "<=";
            default -> op;
        };
    }

    @Override
    public boolean isStrict(String op) {
        // XPath comparison is not strict
        return false;
    }
}
