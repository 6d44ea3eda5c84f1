/*
 * Holds one value produced by expression evaluation, tagged by a Type: an ordered set of ldom
 * nodes, a list of nested results, a string, a double, a boolean, or the shared NULL value. Only
 * the field matching the current tag is meaningful, and each constructor sets the tag and that
 * field together. union combines two results, either merging into the receiver in place or
 * wrapping both in a new union, so callers must keep the object it returns. The toString,
 * toNumber, toBoolean and toObject conversions flatten any tag to a scalar or plain Java value.
 * The display methods render the whole tree as indented text.
 */
package hapl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import ldom.Node;

/**
 * Instances are mutable: add and union can change the receiver's node set or member list, and
 * getUnion and getSequence return the live collections rather than copies.
 */
public class Result {
    private Type type = Type.SEQUENCE;
    private ArrayList<Result> union = null; // type == Type.UNION
    /**
     * A TreeSet orders nodes by their natural ordering and drops any node that compares equal to
     * one already present, so its first element is the lowest node in that order.
     */
    private NavigableSet<Node> sequence = null; // type == Type.SEQUENCE
    private String text = ""; // type == Type.STRING
    private double number = 0.0; // type == Type.NUMBER
    private boolean logical = false; // type == Type.BOOLEAN

    /**
     * Shared empty value; its private constructor leaves every collection field null, and the
     * conversions treat it as empty, size 0, false, NaN, "" and null.
     */
    public static final Result NULL = new Result(Type.NULL);

    /**
     * Creates an empty node sequence that add can fill.
     */
    public Result() {
        type = Type.SEQUENCE;
        sequence = new TreeSet<>();
    }

    /**
     * Wraps the given result as the only member of a new union; union uses this to lift a
     * non-union operand before appending the other side.
     */
    public Result(Result result) {
        type = Type.UNION;
        union = new ArrayList<>();
        union.add(result);
    }
    
    /**
     * Only a SEQUENCE tag gets a backing set here; other tags keep the field defaults, which is
     * how NULL ends up with no sequence and no union.
     */
    private Result(Type t) {
        type = t;
        if(type==Type.SEQUENCE) {
            sequence = new TreeSet<>();
        }
    }

    /**
     * A null node yields an empty sequence rather than a failure.
     */
    public Result(Node n) {
        type = Type.SEQUENCE;
        sequence = new TreeSet<>();
        if(n != null)
            sequence.add(n);
    }

    /**
     * Builds a new sorted set from the nodes, so later changes to the caller's collection itself
     * do not show here; nodes that compare equal collapse to one, and a null collection gives an
     * empty sequence.
     */
    public Result(Collection<Node> s) {
        type = Type.SEQUENCE;
        sequence = new TreeSet<>();
        if(s != null)
            for(Node n : s)
                sequence.add(n);
    }

    /**
     * A null string is stored as empty text, so toString never returns null for a STRING result.
     */
    public Result(String s) {
        type = Type.STRING;
        if(s != null)
            text = s;
        else
            text = "";
    }

    public Result(double n) {
        type = Type.NUMBER;
        number = n;
    }

    public Result(boolean b) {
        type = Type.BOOLEAN;
        logical = b;
    }

    /**
     * Only UNION, SEQUENCE and NULL can be empty; STRING, NUMBER and BOOLEAN are never empty, even
     * for "", 0.0 or false. A union counts as empty when every member is empty, checked
     * recursively.
     */
    public boolean isEmpty() {
        switch(type) {
            case UNION:
                if(union == null || union.isEmpty())
                    return true;
                for(Result res : union)
                    if(!res.isEmpty())
                        return false;
                return true;
            case SEQUENCE:
                return (sequence==null || sequence.isEmpty());
            case NULL:
                return true;
        }
        return false;
    }
    
    public Type getType() {
        return type;
    }

    /**
     * Counts items: a union sums its members' sizes recursively, a sequence gives its node count
     * and each scalar counts as one. Example: a union holding a two-node sequence and a string has
     * size 3.
     */
    public int size() {
        if(isEmpty())
            return 0;
        switch(type) {
            case UNION:
                int size = 0;
                for(Result res : union)
                    size += res.size();
                return size;
            case SEQUENCE:
                return sequence.size();
            case NULL:
                return 0;
            case STRING:
            case NUMBER:
            case BOOLEAN:
                return 1;
        }
        return 0;
    }

    /**
     * Appends only to SEQUENCE results; for every other tag, and for a null node, the call does
     * nothing.
     */
    public void add(Node n) {
        if(n == null)
            return;
        switch(type) {
            case SEQUENCE:
                sequence.add(n);
                break;
            default:
        }
    }

    /**
     * When the receiver is a union, or both sides are sequences, the receiver is changed in place
     * and returned. Otherwise a new union is built with this as its first member. If either side
     * is empty, the other side is returned unchanged, so the result can be the very object passed
     * in. Example: sequences {a} and {b} leave this as {a, b}, while NUMBER 1 with STRING "x"
     * gives a new union [1, [x]].
     */
    public Result union(Result other) {
        if(isEmpty())
            return other;
        if(other == null || other.isEmpty())
            return this;
        switch(other.type) {
            case UNION:
                switch(type) {
                    case UNION:
                        // Members of the other union are copied one level down, skipping empty
                        // ones, so the nesting does not grow.
                        for(Result otherUnion : other.union)
                            if(!otherUnion.isEmpty())
                                union.add(otherUnion);
                        return this;
                    default:
                        Result newUnion = new Result(this);
                        for(Result otherUnion : other.union)
                            if(!otherUnion.isEmpty())
                                newUnion.union.add(otherUnion);
                        return newUnion;
                }
            case SEQUENCE:
                switch(type) {
                    case UNION:
                        // A sequence joins a union as one member, not node by node.
                        union.add(other);
                        return this;
                    case SEQUENCE:
                        // TreeSet insertion keeps the combined sequence ordered and drops nodes
                        // already present.
                        for(Node n : other.sequence)
                            sequence.add(n);
                        return this;
                    default:
                        Result newUnion = new Result(this);
                        newUnion.union.add(new Result(other));
                        return newUnion;
                }
            default:
                switch(type) {
                    case UNION:
                        // Scalar operands are appended wrapped in a one-member union, the same
                        // shape the branch below produces.
                        union.add(new Result(other));
                        return this;
                    default:
                        Result newUnion = new Result(this);
                        newUnion.union.add(new Result(other));
                        return newUnion;
                }
        }
    }

    /**
     * For a non-empty UNION this is the live member list, so changing it changes the result; an
     * empty result of any tag gets a fresh empty list.
     */
    public ArrayList<Result> getUnion() {
        if(isEmpty())
            return new ArrayList<>();
        return union;
    }

    /**
     * Returns the live node set when one exists; otherwise returns a new empty set that is not
     * attached to this result.
     */
    public NavigableSet<Node> getSequence() {
        if(sequence == null)
            return new TreeSet<>();
        return sequence;
    }

    @Override
    public String toString() {
        // Collections reduce to their first item only: the first member of a union, converted
        // recursively, or the lowest node of a sequence.
        switch(type) {
            case UNION:
                if(union == null || union.isEmpty())
                    return "";
                return union.get(0).toString();
            case SEQUENCE:
                if(sequence == null || sequence.isEmpty())
                    return "";
                return sequence.first().toString();
            case NULL:
                return "";
            case STRING:
                return text;
            case NUMBER:
                // Numbers go through display(double), so 3.0 prints as "3".
                return display(number);
            case BOOLEAN:
                return logical ? "true" : "false";
        }
        return "";
    }

    /**
     * Returns the receiver when it is already a string; every other tag is converted into a new
     * STRING result.
     */
    public Result toStringResult() {
        switch(type) {
            case STRING:
                return this;
        }
        return new Result(toString());
    }

    /**
     * Collections and text are parsed with Double.parseDouble, which trims surrounding whitespace;
     * any parse failure, including empty text, becomes NaN instead of an exception. Example: "12"
     * gives 12.0, " 4 " gives 4.0, "abc" gives NaN, true gives 1.0 and NULL gives NaN.
     */
    public double toNumber() {
        double n;
        switch(type) {
            case UNION:
            case SEQUENCE:
                String s = toString();
                try {
                    n = Double.parseDouble(s);
                } catch(Exception e) {
                    n = Double.NaN;
                }
                return n;
            case NULL:
                return Double.NaN;
            case STRING:
                try {
                    n = Double.parseDouble(text);
                } catch(Exception e) {
                    n = Double.NaN;
                }
                return n;
            case NUMBER:
                return number;
            case BOOLEAN:
                return (logical ? 1.0 : 0.0);
        }
        return Double.NaN;
    }

    public Result toNumberResult() {
        switch(type) {
            case NUMBER:
                return this;
        }
        return new Result(toNumber());
    }

    /**
     * Collections are true when they hold anything, text when non-empty, and numbers when neither
     * zero nor NaN. A UNION tests only whether its list has members, so a union whose members are
     * all empty is true here even though isEmpty reports it as empty.
     */
    public boolean toBoolean() {
        switch(type) {
            case UNION:
                return (union!=null && !union.isEmpty());
            case SEQUENCE:
                return (sequence!=null && !sequence.isEmpty());
            case NULL:
                return false;
            case STRING:
                return (text!=null && !text.isEmpty());
            case NUMBER:
                // -0.0 equals 0.0 under primitive comparison, so negative zero is false as well.
                return (number!=0.0 && !Double.isNaN(number));
            case BOOLEAN:
                return logical;
        }
        return false;
    }

    public Result toBooleanResult() {
        switch(type) {
            case BOOLEAN:
                return this;
        }
        return new Result(toBoolean());
    }

    /**
     * A collection with exactly one item unwraps to that item's plain object; any other size,
     * including zero, becomes a list of converted items. Numbers and booleans come back boxed, and
     * NULL comes back as null.
     */
    public Object toObject() {
        switch(type) {
            case UNION:
                if(union == null)
                    return null;
                if(union.size()==1)
                    return union.get(0).toObject();
                List u = new ArrayList();
                for(Result res : union)
                    u.add(res.toObject());
                return u;
            case SEQUENCE:
                if(sequence == null)
                    return null;
                if(sequence.size()==1)
                    return sequence.first().toObject();
                List s = new ArrayList();
                for(Node n : sequence)
                    s.add(n.toObject());
                return s;
            case NULL:
                return null;
            case STRING:
                return text;
            case NUMBER:
                return new Double(number);
            case BOOLEAN:
                return new Boolean(logical);
        }
        return null;
    }

    /**
     * Produces a multi-line description of the whole result tree, starting with no indent.
     */
    public String display() {
        return display(new StringBuilder(), "").toString();
    }

    /**
     * Each nested member or node is written with two more spaces than its parent's header, and
     * each header written here ends with a newline. The method appends to the given builder and
     * returns it so calls can be chained.
     */
    public StringBuilder display(StringBuilder sb, String indent) {
        String newindent = indent + "  ";
        switch(type) {
            case UNION:
                sb.append(indent).append("Result union with ");
                if(union == null || union.isEmpty())
                    sb.append("no results.\n");
                else if(union.size() == 1) {
                    sb.append("a single result:\n");
                    union.get(0).display(sb, newindent);
                } else {
                    sb.append(union.size()).append(" results:\n");
                    for(Result res : union)
                        res.display(sb, newindent);
                }
                break;
            case SEQUENCE:
                sb.append(indent).append("Node sequence with ");
                if(sequence == null || sequence.isEmpty())
                    sb.append("no nodes.\n");
                else if(sequence.size() == 1) {
                    sb.append("a single node:\n");
                    sequence.first().display(sb, newindent);
                } else {
                    sb.append(sequence.size()).append(" nodes:\n");
                    for(Node n : sequence)
                        n.display(sb, newindent);
                }
                break;
            case NULL:
                sb.append(indent).append("Null result\n");
                break;
            case STRING:
                sb.append(indent).append("Text result with value: ").append(text).append("\n");
                break;
            case NUMBER:
                sb.append(indent).append("Numeric result with value: ").append(number).append("\n");
                break;
            case BOOLEAN:
                sb.append(indent).append("Boolean result with value: ").append(logical).append("\n");
                break;
        }
        return sb;
    }

    /**
     * Works like display, but nodes are rendered in their source format and the top-level header
     * has no indent.
     */
    public String displayAsDocument() {
        var sb = new StringBuilder();
        displayAsDocument(sb, "");
        return sb.toString();
    }

    /**
     * Unlike display, header lines here do not start with indent; the indent is only passed down
     * to nested members and nodes. The "no results." and "no nodes." texts end without a newline.
     * Each node is printed according to its origin: XML nodes through toXML, JSON nodes through
     * toJSON with false as its flag, and any other node through display.
     */
    public StringBuilder displayAsDocument(StringBuilder sb, String indent) {
        String newindent = indent + "  ";
        switch(type) {
            case UNION:
                sb.append("Result union with ");
                if(union == null || union.isEmpty())
                    sb.append("no results.");
                else if(union.size() == 1) {
                    sb.append("a single result:\n");
                    union.get(0).displayAsDocument(sb, newindent);
                } else {
                    sb.append(union.size()).append(" results:\n");
                    for(Result res : union)
                        res.displayAsDocument(sb, newindent);
                }
                break;
            case SEQUENCE:
                sb.append("Node sequence with ");
                if(sequence == null || sequence.isEmpty())
                    sb.append("no nodes.");
                else if(sequence.size() == 1) {
                    sb.append("a single node:\n");
                    var n = sequence.first();
                    switch (n.getOrigin()) {
                        case "XML" -> n.toXML(sb, newindent);
                        case "JSON" -> n.toJSON(sb, false, newindent);
                        default -> n.display(sb, newindent);
                    }
                } else {
                    sb.append(sequence.size()).append(" nodes:\n");
                    for(var n : sequence)
                        switch (n.getOrigin()) {
                            case "XML" -> n.toXML(sb, newindent);
                            case "JSON" -> n.toJSON(sb, false, newindent);
                            default -> n.display(sb, newindent);
                        }
                }
                break;
            case NULL:
                sb.append("Null result\n");
                break;
            case STRING:
                sb.append("Text result with value: ").append(text).append("\n");
                break;
            case NUMBER:
                sb.append("Numeric result with value: ").append(number).append("\n");
                break;
            case BOOLEAN:
                sb.append("Boolean result with value: ").append(logical).append("\n");
                break;
        }
        return sb;
    }

    /**
     * Formats a double without a trailing ".0". Example: 3.0 becomes "3", and both 0.0 and -0.0
     * become "0", while 2.5 stays "2.5". 1.0E10 keeps its exponent form because its string does
     * not end in ".0", and NaN stays "NaN".
     */
    public static String display(double number) {
        String s = Double.toString(number);
        if(s.endsWith(".0")) {
            if(s.equals("0.0"))
                return "0";
            if(s.equals("-0.0"))
                return "0";
            return s.substring(0, s.length() - 2);
        }
        return s;
    }
}
