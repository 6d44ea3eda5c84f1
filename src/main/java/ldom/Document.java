/*
 * Serves as the top of a tree. It holds one root node, the environment that comparisons consult,
 * an index from element name to the elements with that name, and an error logger created on first
 * use. Elements register through addElement as they are built, so name lookups need no tree walk.
 * Output methods delegate to the root, and JSON output is refused unless the origin was set to
 * JSON.
 */
package ldom;

import hapl.Environment;
import hapl.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import parse.ParseNode;

public class Document extends Node {

    private Environment environment;
    /**
     * Records the source format; toJSON proceeds only when this equals JSON.
     */
    private String origin = "XML";
    private Node root = null;
    /**
     * Each name maps to a sorted set, which Element takes ranges from when answering
     * getElementsByName.
     */
    private Map<String,NavigableSet<Element>> elementsByName = new HashMap<String,NavigableSet<Element>>();
    private Logger logger = null;

    public Document (Environment environment) {
        super(null, -1);
        this.environment = environment;
    }

    public String getOrigin() {
        return origin;
    }

    /**
     * Null or empty restores the default XML.
     */
    public void setOrigin(String origin) {
        if(origin == null || origin.isEmpty()) {
            this.origin = "XML";
        } else {
            this.origin = origin;
        }
    }

    @Override
    public String depthFirstScan() {
        if(root != null)
        return root.depthFirstScan();
        else return "";
    }

    /**
     * Only the literal and name modes consult the index; any other match type yields an empty set.
     */
    @Override
    public NavigableSet<Node> getElementsByName (String name, String matchType) {
        switch(matchType) {
            case "literal":
            case "name":
                return getAllElementsByName(name);
            case "none":
            default:
                return new TreeSet<Node>();
        }
    }


    /**
     * Copies the index entry into a new set, so callers may change the result without touching the
     * index. An unknown name gives an empty set.
     */
    public NavigableSet<Node> getAllElementsByName (String name) {
        NavigableSet<Element> matches = elementsByName.get(name);
        if(matches == null) return new TreeSet<Node>();
        NavigableSet<Node> nodeMatches = new TreeSet<Node>();
        for(Element element: matches) {
            nodeMatches.add(element);
        }
        return nodeMatches;
    }

    @Override
    public Document getDocument() {
        return this;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Matches against the single root. In prefix mode the last character of qName is dropped, so
     * "ab*" matches roots whose names start with "ab". The attribute, none and unknown modes
     * report an error and return an empty set.
     */
    public NavigableSet<Node> getMatchingChildren (String qName, String matchType) {
        NavigableSet<Node> matches = new TreeSet<>();
        switch(matchType) {
            case "wildcard":
                if(root != null) matches.add(root);
                break;
            case "prefix":
                String prefix = qName.substring(0, qName.length() - 1);
                if(root != null && root.getQName().startsWith(prefix)) {
                    matches.add(root);
                }
                break;
            case "literal":
            case "name":
                if(root != null && qName.equals(root.getQName())) {
                    matches.add(root);
                }
                break;
            case "attribute":
            case "none":
            default:
                reportError(null, "The query was not parsed correctly.");
                break;
        }
        return matches;
    }

    /**
     * A second call replaces the root rather than adding a sibling.
     */
    @Override
    public Node addChild(Node child) {
        root = child;
        return child;
    }

    /**
     * Non-elements and elements with a null or empty name are not indexed.
     */
    @Override
    public void addElement(Node node) {
        if(node instanceof Element) {
            Element element = (Element) node;
            String qName = element.getQName();
            if(qName != null && !qName.isEmpty()) {
                NavigableSet<Element> matches = elementsByName.get(qName);
                if(matches == null) {
                    matches = new TreeSet<Element>();
                    elementsByName.put(qName,matches);
                }
                matches.add(element);
            }
        }
    }

    /**
     * The logger is created lazily, so errors reported before setLogger are held here until
     * setLogger hands them on.
     */
    public void reportError (ParseNode parseNode, Node node, String description) {
        if(logger == null) {
            logger = new hapl.Logger();
        }
        logger.reportError(parseNode, node, description);
    }

    @Override
    public void reportError (String errorDescription) {
        if(logger == null) logger = new hapl.Logger();
        logger.reportError(errorDescription);
    }

    /**
     * A null logger is ignored. If a different logger is already in place, the incoming logger's
     * merge receives it before the replacement. When there is no current logger, or it is the same
     * one, the incoming logger is simply installed.
     */
    @Override
    public void setLogger(Logger logger) {
        if(logger == null) {
            return;
        } else if(this.logger == null || this.logger == logger) {
            ;
        } else {
            logger.merge(this.logger);
        }
        this.logger = logger;
    }

    /**
     * With no logger, nothing was ever reported, so this is false.
     */
    @Override
    public boolean errorOccurred() {
        if(logger == null) return false;
        else return logger.errorOccurred();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Iterator<String> errorIterator() {
        if(logger == null) return Collections.<String>emptyList().iterator();
        else return logger.iterator();
    }

    @Override
    public StringBuilder display(StringBuilder builder, String indent) {
        if(root == null) {
            builder.append(indent).append("Empty Document");
        } else {
            builder.append(indent).append("Document");
        }
        builder.append('\n');
        if(root != null) {
            return root.display(builder, indent + "  ");
        } else return builder;
    }

    @Override
    public StringBuilder buildString (StringBuilder builder) {
        return root == null ? builder : root.buildString(builder);
    }

    @Override
    public Object toObject() {
        return this;
    }

    @Override
    public StringBuilder toXML (StringBuilder builder, String indent) {
        if(root != null) root.toXML(builder, indent);
        return builder;
    }

    /**
     * For an XML-origin document, writes a one-element JSON array holding a message instead of the
     * tree.
     */
    @Override
    public StringBuilder toJSON (StringBuilder builder, boolean isNamed, String indent) {
        if(!origin.equals("JSON")) {
            return builder.append("[ \"Attempt to serialize an XML document as a JSON expression\" ]");
        }
        if(root != null) root.toJSON(builder, false, indent);
        return builder;
    }

}
