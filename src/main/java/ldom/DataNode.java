/*
 * Represents one JSON value as an element of the tree. Each constructor first goes through the
 * base constructor, which registers the node in its document's name index, then fixes the JSON
 * type and stores the matching scalar field. Containers (Object, Array) keep their members as
 * children inherited from Element, while scalars keep their value in text, number or logical. The
 * type drives every other method: comparisons coerce between types unless the environment marks
 * the operator strict, and the serializers render the same tree as plain text, Java objects, XML
 * with a type attribute, or indented JSON.
 */
package ldom;

import hapl.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataNode extends Element {

    /**
     * JSON type of this node; only the field matching it (text, number or logical) carries a
     * meaningful value, and the others keep their defaults.
     */
    private JSONType type = JSONType.Null;
    private String text = "";
    private double number = Double.NaN;
    private boolean logical = false;

    /**
     * The uri is passed as null, which Element turns into an empty string. The parent must lead to
     * a Document here, since the node is added to that document's name index before any type is
     * set; unnamed nodes are skipped by the index.
     */
    public DataNode (Node parent, double documentPosition, String qName) {
        super(parent, documentPosition, null, qName);
        type = JSONType.Null;
        Document document = getDocument();
        document.addElement(this);
    }

    public DataNode (Node parent, double documentPosition, String qName, boolean value) {
        this(parent, documentPosition, qName);
        type = JSONType.Boolean;
        logical = value;
    }

    public DataNode (Node parent, double documentPosition, String qName, double number) {
        this(parent, documentPosition, qName);
        type = JSONType.Number;
        this.number = number;
    }

    public DataNode (Node parent, double documentPosition, String qName, String text) {
        this(parent, documentPosition, qName);
        type = JSONType.String;
        this.text = text;
    }

    /**
     * The flag picks the container kind: true makes an Object, false an Array. Members are added
     * later as children.
     */
    public DataNode (boolean isObject, Node parent, double documentPosition, String qName) {
        this(parent, documentPosition, qName);
        type = isObject ? JSONType.Object : JSONType.Array;
    }


    /**
     * Only the names type, json:type and json_type are answered. Each call builds a fresh
     * Attribute whose value is this node's JSON type, placed at this node's position plus 0.5. Any
     * other name, and null, gives null.
     */
    @Override
    public Attribute getAttribute (String qName) {
        if(qName != null) {
            switch(qName) {
                case "type":
                case "json:type":
                case "json_type":
                    return new Attribute (this, documentPosition + 0.5, uri, qName, type.toString());
                default:
                    return null;
            }
        } else return null;
    }

    /**
     * Collects problems in this subtree. For an Object, each member whose name was already seen
     * adds one line; for example, members x, y, x add one line for the second x. Arrays track
     * names but never report them. Non-element children are neither scanned nor counted.
     */
    @Override
    public String depthFirstScan() {
        String output = "";
        String scanResults = "";
        if(type == JSONType.Object || type == JSONType.Array) {
            Set<String> keys = new HashSet<>();
            String key;
            for(Node node: children) {
                if(node instanceof Element) {
                    String scanResult = node.depthFirstScan();
                    if(scanResult != null && !scanResult.isEmpty()) {
                        scanResults += scanResult;
                    }
                    key = node.getQName();
                    if(type == JSONType.Object && keys.contains(key)){
                        output += "  An object with key " + getQName() +
                            " has more than one member with the same key: " +
                            key + "\n";
                    } else {
                        keys.add(key);
                    }
                }
            }
        }
        // duplicate-key messages come before the messages of the members
        return output + scanResults;
    }

    /**
     * Returns false when other is not a DataNode. Under a strict operator only same-type pairs
     * compare: Object, Array and String compare by string form only with their own type, and
     * Number and Boolean only match their own type. Otherwise the pair is coerced: a Boolean on
     * either side compares truthiness, and a Number against a text type compares numerically. For
     * example, non-strict Number 1 versus String "1.0" parses "1.0" and compares 1 with 1.
     */
    @Override
    public boolean compareTo(Node other, String operator) {
        Environment environment = getEnvironment();
        if(!(other instanceof DataNode)) {
            return false;
        }
        DataNode node = (DataNode) other;
        boolean isStrict = environment.isStrict(operator);

        switch(type) {
            case Object:
            case Array:
            case String:
                switch(node.type) {
                    case Object:
                    case Array:
                    case String:
                        // Different text types fall back to comparing string forms only when the
                        // operator is not strict.
                        if(type == node.type)
                            return environment.applyOperator(operator, toString().compareTo(node.toString()));
                        else if(isStrict)
                            return false;
                        else return environment.applyOperator(operator, toString().compareTo(node.toString()));
                    case Number:
                        return(!isStrict && environment.applyOperator(operator, toNumber(), node.toNumber()));
                    case Boolean:
                        return(!isStrict && environment.applyOperator(operator, Boolean.compare(toBoolean(), node.toBoolean())));
                    case Null:
                    default:
                        return false;
                }
            case Number:
                switch(node.type) {
                    case Object:
                    case Array:
                    case String:
                        return(!isStrict && environment.applyOperator(operator, toNumber(), node.toNumber()));
                    case Number:
                        return environment.applyOperator(operator, toNumber(), node.toNumber());
                    case Boolean:
                        return(!isStrict && environment.applyOperator(operator, Boolean.compare(toBoolean(), node.toBoolean())));
                    case Null:
                    default:
                        return false;
                }
            case Boolean:
                switch(node.type) {
                    case Object:
                    case Array:
                    case String:
                    case Number:
                        return(!isStrict && environment.applyOperator(operator, Boolean.compare(toBoolean(), node.toBoolean())));
                    case Boolean:
                        return environment.applyOperator(operator, Boolean.compare(toBoolean(), node.toBoolean()));
                    case Null:
                    default:
                        return false;
                }
            // Null matches only Null, and then yields true whatever the operator. Null against
            // anything else, in either order, is false.
            case Null:
                switch(node.type) {
                    case Null:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * A String node compares its string form with the argument under any operator. Other types do
     * the same string comparison only for non-strict operators.
     */
    @Override
    public boolean compareTo (String string, String operator) {
        Environment environment = getEnvironment();
        switch(type) {
            case String:
                return environment.applyOperator(operator, toString().compareTo(string));
            default:
                break;
        }
        return (!environment.isStrict(operator) && environment.applyOperator(operator, toString().compareTo(string)));
    }

    /**
     * A Number node compares directly. Any other type is converted by toNumber first, and only for
     * non-strict operators, so a String "abc" becomes NaN before the comparison.
     */
    @Override
    public boolean compareTo (double number, String operator) {
        Environment environment = getEnvironment();
        switch(type) {
            case Number:
                return environment.applyOperator(operator, toNumber(), number);
            default:
                break;
        }
        return (!environment.isStrict(operator) && environment.applyOperator(operator, toNumber(), number));
    }

    /**
     * Compares truthiness: a Boolean node under any operator, any other type through toBoolean
     * only when the operator isn't strict. For example, a non-empty String counts as true.
     */
    @Override
    public boolean compareTo (boolean logical, String operator) {
        Environment environment = getEnvironment();
        switch(type) {
            case Boolean:
                return environment.applyOperator(operator, Boolean.compare(toBoolean(), logical));
            default:
                break;
        }
        return (!environment.isStrict(operator) && environment.applyOperator(operator, Boolean.compare(toBoolean(), logical)));
    }


    /**
     * Text types parse their string form and give NaN when it isn't a number. true maps to 1 and
     * false to 0, and Null gives NaN.
     */
    @Override
    public double toNumber() {
        switch(type) {
            case Object:
            case Array:
            case String:
                try {
                    return Double.parseDouble(toString());
                } catch (Exception e){
                    return Double.NaN;
                }
            case Number:
                return number;
            case Boolean:
                return logical ? 1 : 0;
            case Null:
            default:
                return Double.NaN;
        }
    }

    /**
     * Containers are true when they have any children, Strings when non-empty, and Numbers when
     * not zero; NaN also counts as true because NaN != 0. Null is false.
     */
    @Override
    public boolean toBoolean() {
        switch(type) {
            case Object:
            case Array:
                return !children.isEmpty();
            case String:
                return text != null && !text.isEmpty();

            case Number:
                return number != 0;

            case Boolean:
                return logical;

            case Null:
            default:
                return false;
        }
    }

    /**
     * Debug dump. Containers report the last element recorded by complete instead of a value, then
     * all children follow, indented by two more spaces.
     */
    @Override
    public StringBuilder display(StringBuilder builder, String indent) {
        builder.append(indent).append("DataNode ").append(documentPosition).append(' ');
        if(qName != null && !qName.isEmpty()) {
            builder.append(qName);
        } else {
            builder.append("unnamed");
        }
        builder.append(" [").append(type).append("] ");
        switch(type) {
            case Object:
            case Array:
                if(lastElement != null) {
                    builder.append("The last descendant or equal element is at position ")
                        .append(lastElement.documentPosition)
                        .append('.');
                } else {
                    builder.append("This node is invalid because it has no last descendant or equal element.");
                }
                break;
            case String:
                builder.append(text);
                break;
            case Number:
                builder.append(number);
                break;
            case Boolean:
                builder.append(logical);
                break;
            case Null:
            default:
                break;
        }
        builder.append('\n');
        for(Node node: children) {
            node.display(builder, indent + "  ");
        }
        return builder;
    }

    /**
     * Containers concatenate only their element children's plain text, with no separators, so an
     * Array of "a" and "b" yields "ab". Null yields the word null.
     */
    @Override
    public StringBuilder buildString (StringBuilder builder) {
        switch(type) {
            case String:
                return builder.append(text);
            case Number:
                return builder.append(number);
            case Boolean:
                return builder.append(logical);
            case Null:
                return builder.append("null");
            case Object:
            case Array:
            default:
                for (Node node: children) {
                    if(node instanceof Element) {
                        node.buildString(builder);
                    }
                }
                return builder;
        }
    }

    /**
     * Converts to plain Java values. An Object becomes a HashMap in which the first member with a
     * given name wins and later duplicates are skipped. An Array becomes a list in the children's
     * set order, and Null becomes null.
     */
    @Override
    public Object toObject() {
        Map<String,Object> object = null;
        List<Object> list = null;
        switch(type) {
            case Object:
                object = new HashMap<>();
                String key;
                for(Node node: children) {
                    key = node.getQName();
                    if(object.containsKey(key)) {
                        continue;
                    }
                    object.put(node.getQName(), node.toObject());
                }
                return object;
            case Array:
                list = new ArrayList<>();
                for(Node node: children) {
                    list.add(node.toObject());
                }
                return list;
            case String:
                return text;
            case Number:
                return new Double(number);
            case Boolean:
                return new Boolean(logical);
            case Null:
            default:
                return null;
        }
    }

    /**
     * Writes an element tagged with the escaped name, or unnamed, carrying the JSON type as an
     * attribute. Children are written first, and for scalars the escaped value follows on its own
     * line inside the tag.
     */
    @Override
    public StringBuilder toXML (StringBuilder builder, String indent) {
        String tag = qName != null && !qName.isEmpty() ? Escaper.escape(qName) : "unnamed";
        builder.append(indent).append('<').append(tag);
        builder.append(" type=\"").append(type).append("\">\n");
        String childIndent = indent + "  ";
        for(Node node: children) {
            node.toXML(builder, childIndent);
        }
        if(type == JSONType.String || type == JSONType.Number || type == JSONType.Boolean) {
            builder.append(childIndent).append(Escaper.escapeXML(toString())).append('\n');
        }
        builder.append(indent).append("</").append(tag).append(">\n");
        return builder;
    }

    /**
     * Pretty-prints JSON with two extra spaces per level. A name prefix is written only when the
     * caller asks for one and the node has a name, so Array members and unnamed nodes print bare
     * values.
     */
    @Override
    public StringBuilder toJSON (StringBuilder builder, boolean isNamed, String indent) {
        if(qName == null || qName.isEmpty()) {
            isNamed = false;
        }
        String prefix = isNamed ? indent + "\"" + Escaper.escape(qName) + "\":" : indent;
        switch(type) {
            case Object:
                if(children.isEmpty()){
                    builder.append(prefix).append("{}");
                } else {
                    builder.append(prefix).append("{\n");
                    String childIndent = indent + "  ";
                    int members = children.size();
                    for(Node node: children) {
                        // The countdown puts a comma after each member but the last: with three
                        // members it appends ",\n" twice and then a plain newline.
                        node.toJSON(builder, true, childIndent).append(--members > 0 ? ",\n" : "\n");
                    }
                    builder.append(indent + "}");
                }
                break;
            case Array:
                int c = 0;
                builder.append(prefix);
                if(children.isEmpty()) {
                    builder.append("[]");
                } else {
                    builder.append("[\n");
                    String childIndent = indent + "  ";
                    int n = children.size();
                    for(Node node: children) {
                        // Array members are always written unnamed, and the counter c stops the
                        // comma after the last one.
                        node.toJSON(builder, false, childIndent);
                        if(c < n - 1) {
                            builder.append(",");
                        }
                        builder.append('\n');
                        c++;
                    }
                    builder.append(indent + "]");
                }
                break;
            case String:
                // Only strings are escaped. Numbers and booleans are written as Java prints them,
                // so a number 3 appears as 3.0.
                builder.append(prefix).append('"').append(Escaper.escape(text)).append('"');
                break;
            case Number:
                builder.append(prefix).append(number);
                break;
            case Boolean:
                builder.append(prefix).append(logical);
                break;
            case Null:
                builder.append(prefix).append("null");
                break;
            default:
                break;
        }
        return builder;
    }

}
