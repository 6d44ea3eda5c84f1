/*
 * Generic tree element that keeps attributes and other children in two separate sorted sets and
 * answers queries over them. A builder calls addChild and addText while reading content, then
 * complete to record the last element inside it; getElementsByName needs that element to bound its
 * range in the document's name index. Children are selected by a match-mode string, and the
 * serializers walk the children recursively, taking the JSON shape from a type attribute.
 */
package ldom;

import java.util.NavigableSet;
import java.util.TreeSet;

public class Element extends Node {

    protected String uri = "";
    protected String qName;
    protected NavigableSet<Attribute> attributes = new TreeSet<>();
    protected NavigableSet<Node> children = new TreeSet<>();
    /**
     * Last element within this subtree, set by complete; getElementsByName uses its position as
     * the upper end of its range.
     */
    protected Node lastElement = null;
    /**
     * Text node still open for appending. addChild and complete clear it, so text after a child
     * starts a new node.
     */
    protected Text pendingText = null;

    /**
     * A null uri or name becomes an empty string, so getQName never returns null for elements
     * built here.
     */
    public Element (Node parent, double documentPosition, String uri, String qName) {
        super(parent, documentPosition);
        this.uri = uri == null ? "" : uri;
        this.qName = qName == null ? "" : qName;
    }

    @Override
    public String getQName() {
        return qName;
    }

    @Override
    public String getURI() {
        return uri;
    }

    /**
     * Linear search in attribute order; the first attribute with an equal name is returned,
     * otherwise null.
     */
    @Override
    public Attribute getAttribute (String qName) {
        for(Attribute attribute: attributes) {
            String name = attribute.getQName();
            if(name != null && name.equals(qName)) return attribute;
        }
        return null;
    }

    /**
     * Concatenates the scan messages of all children in order; a plain element adds none of its
     * own.
     */
    @Override
    public String depthFirstScan() {
        String output = "";
        String scanResult = "";
        for(Node node: children) {
            scanResult = node.depthFirstScan();
            if(scanResult != null && !scanResult.isEmpty()) {
                output += scanResult;
            }
        }
        return output;
    }

    /**
     * An empty or null name is allowed only in predicate mode, where it becomes "*"; other modes
     * return nothing. Attribute mode searches the attributes and every other mode the children,
     * and only text mode returns non-element children.
     */
    @Override
    public NavigableSet<Node> getMatchingChildren( String qName, String qNameMatchType) {
        NavigableSet<Node> matches = new TreeSet<>();
        if(qName == null || qName.isEmpty()) {
            if(qNameMatchType.equals("predicate")) {
                qName = "*";
            } else {
                return matches;
            }
        }
        for(Node node: qNameMatchType.equals("attribute") ? attributes : children) {
            switch(qNameMatchType) {
                case "wildcard":
                case "predicate":
                    if(node instanceof Element) {
                        matches.add(node);
                    }
                    break;
                case "prefix":
                    if(node instanceof Element) {
                        // The last character of qName is dropped as the wildcard, so "item*" keeps
                        // names starting with "item".
                        String prefix = qName.substring(0, qName.length() - 1);
                        if(node.getQName().startsWith(prefix)) {
                            matches.add(node);
                        }
                    }
                    break;
                case "literal":
                case "name":
                    if(node instanceof Element) {
                        if(node.getQName().equals(qName)) {
                            matches.add(node);
                        }
                    }
                    break;
                case "text":
                    if(node instanceof Text) {
                        matches.add(node);
                    }
                    break;
                case "attribute":
                    if(node instanceof Attribute) {
                        if(node.getQName().equals(qName)) {
                            matches.add(node);
                        }
                    }
                    break;
                case "none":
                default:
                    break;
            }
        }
        return matches;
    }

    /**
     * Any child ends the open text run. Attributes go to their own set, so they never appear among
     * the children.
     */
    @Override
    public Node addChild (Node child) {
        pendingText = null;
        if(child instanceof Attribute) {
            attributes.add((Attribute)child);
        } else {
            children.add(child);
        }
        return child;
    }

    /**
     * Text that is blank after trimming is dropped. Consecutive calls without an intervening child
     * share one Text node, built with the position of the first call and extended through addData.
     */
    @Override
    public void addText(String value, int documentPosition) {
        if(value == null) return;
        value = value.trim();
        if(value.isEmpty()) return;
        if(pendingText == null) {
            pendingText = new Text(this, documentPosition, value);
        } else {
            pendingText.addData(value);
        }
    }

    /**
     * Called once the element's content is finished; it records the subtree's last element and
     * closes any open text run.
     */
    @Override
    public void complete (Node lastElement) {
        this.lastElement = lastElement;
        pendingText = null;
    }

    /**
     * Takes the document-wide set of elements with this name and keeps those between this element
     * and lastElement, both ends inclusive. The upper bound is a throwaway Element given
     * lastElement's position. The mode then filters the range, with prefix dropping the final
     * character of qName.
     */
    @Override
    public NavigableSet<Node> getElementsByName (String qName, String qNameMatchType) {
        if(qName == null || qName.isEmpty()) return new TreeSet<Node>();
        NavigableSet<Node> matches = getAllElementsByName(qName);
        if(matches == null || matches.isEmpty()) return new TreeSet<Node>();
        NavigableSet<Node> subMatches = matches.subSet(this, true, new Element(null, lastElement.documentPosition, null, null), true);
        NavigableSet<Node> subMatchesResult = new TreeSet<Node>();
        String prefix;
        for(Node match: subMatches) {
            switch(qNameMatchType) {
                case "wildcard":
                case "predicate":
                    subMatchesResult.add(match);
                    break;
                case "prefix":
                    prefix = qName.substring(0, qName.length() - 1);
                    if(match.getQName().startsWith(prefix)) {
                        subMatchesResult.add(match);
                    }
                    break;
                case "literal":
                case "name":
                    if(qName.equals(match.getQName())) {
                        subMatchesResult.add(match);
                    }
                    break;
                case "none":
                default:
                    break;
            }
        }
        return subMatchesResult;
    }

    @Override
    public StringBuilder display(StringBuilder builder, String indent) {
        builder.append(indent).append("Element ").append(documentPosition).append(' ');
        if(qName != null && !qName.isEmpty()) {
            builder.append(qName);
        } else {
            builder.append("unnamed ");
        }
        if(lastElement != null) {
            builder.append(" Last descendant or equal element is at position ")
                .append(lastElement.documentPosition);
        } else {
            builder.append(" This node is invalid because it has no last descendant or equal element.");
        }
        builder.append('\n');
        for(Attribute attribute: attributes) {
            attribute.display(builder, indent + "  ");
        }
        for(Node node: children) {
            node.display(builder, indent + "  ");
        }
        return builder;
    }

    @Override
    public StringBuilder buildString (StringBuilder builder) {
        for(Node node: children) {
            node.buildString(builder);
        }
        return builder;
    }

    @Override
    public Object toObject() {
        return toString();
    }

    /**
     * Attributes are written inline, each preceded by one space; children go on the following
     * lines, indented two more spaces.
     */
    @Override
    public StringBuilder toXML (StringBuilder builder, String indent) {
        builder.append(indent).append('<').append(qName);
        for(Attribute attribute: attributes) {
            attribute.toXML(builder, " ");
        }
        builder.append(">\n");
        String childIndent = indent + "  ";
        for(Node node: children) {
            node.toXML(builder, childIndent);
        }
        builder.append(indent).append("</").append(qName).append(">\n");
        return builder;
    }

    /**
     * The JSON shape comes from the type attribute's value and defaults to Object; unknown type
     * values write nothing. Scalar types use the first child's string form, and children.first()
     * throws on an empty set, so such an element needs at least one child.
     */
    @Override
    public StringBuilder toJSON (StringBuilder builder, boolean isNamed, String indent) {
        Attribute typeAttribute = getAttribute("type");
        String type = typeAttribute == null ? null : typeAttribute.toString();
        if(type == null) type = "Object";
        String prefix = isNamed ? indent + "\"" + qName + "\":" : indent;
        String value;
        switch(type) {
            case "Object":
                if(children.isEmpty()){
                    builder.append(prefix).append("{}");
                } else {
                    builder.append(prefix).append("{\n");
                    String childIndent = indent + "  ";
                    int members = children.size();
                    // Same countdown as in DataNode: every member but the last is followed by a
                    // comma.
                    for(Node node: children) {
                        node.toJSON(builder, true, childIndent).append(--members > 0 ? ",\n" : "\n");
                    }
                    builder.append(indent + "}");
                }
                break;
            case "Array":
                int c = 0;
                builder.append(prefix);
                if(children.isEmpty()) {
                    builder.append("[]");
                } else {
                    builder.append("[\n");
                    String childIndent = indent + "  ";
                    int n = children.size();
                    for(Node node: children) {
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
            case "String":
                // Only String values are escaped; Number and Boolean text is copied as is.
                value = Escaper.escape(children.first().toString());
                builder.append(prefix).append('"').append(value).append('"');
                break;
            case "Number":
                value = children.first().toString();
                builder.append(prefix).append(value);
                break;
            case "Boolean":
                value = children.first().toString();
                builder.append(prefix).append(value);
                break;
            case "Null":
                builder.append(prefix).append("null");
                break;
            default:
                break;
        }
        return builder;
    }

}
