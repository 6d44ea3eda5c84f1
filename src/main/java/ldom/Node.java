package ldom;

import hapl.Environment;
import hapl.Logger;

import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;

import parse.ParseNode;

public abstract class Node implements Comparable<Node> {

    protected Node parent;
    protected double documentPosition;

    public Node (Node parent, double documentPosition) {
        this.parent = parent;
        this.documentPosition = documentPosition;
        if(parent != null) {
            parent.addChild(this);
        }
    }

    public abstract String depthFirstScan();

    public abstract StringBuilder display(StringBuilder builder, String indent);

    public abstract StringBuilder buildString(StringBuilder builder);

    public abstract Object toObject();

    public abstract StringBuilder toXML(StringBuilder builder, String indent);

    public abstract StringBuilder toJSON(StringBuilder builder, boolean isNamed, String indent);

    public Node getParent() {
        return parent;
    }

    public String getQName() {
        return "";
    }

    public String getURI() {
        return "";
    }

    public Attribute getAttribute (String qName) {
        return null;
    }

    public NavigableSet<Node> getElementsByName (String qName, String matchType) {
        return new TreeSet<Node>();
    }

    public NavigableSet<Node> getMatchingChildren (String qName, String matchType) {
        return new TreeSet<Node>();
    }

    public NavigableSet<Node> getAllElementsByName (String name) {
        return getDocument().getAllElementsByName(name);
    }

    public Node addChild (Node child) {
        return child;
    }

    public void addElement(Node node) {
    }

    public void addText(String value, int documentPosition) {
    }

    public void complete (Node lastElement) {
    }

    public Document getDocument() {
        return parent == null ? null : parent.getDocument();
    }

    public Environment getEnvironment() {
        return getDocument().getEnvironment();
    }

    public String getOrigin() {
        return getDocument().getOrigin();
    }

    public void reportError (String errorDescription) {
        getDocument().reportError(errorDescription);
    }

    public void reportError (ParseNode parseNode, String description) {
        getDocument().reportError(parseNode, this, description);
    }

    public void setLogger(Logger logger) {
        getDocument().setLogger(logger);
    }

    public boolean errorOccurred() {
        return getDocument().errorOccurred();
    }

    public Logger getLogger() {
        return getDocument().getLogger();
    }

    public Iterator<String> errorIterator() {
        return getDocument().errorIterator();
    }

    @Override
    public String toString() {
        return buildString(new StringBuilder()).toString();
    }

    public double toNumber() {
        try {
            return Double.parseDouble(toString());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    public boolean toBoolean() {
        return !toString().isEmpty();
    }

    public boolean compareTo(Node other, String operator) {
        return getEnvironment().applyOperator(operator, toString().compareTo(other.toString()));
    }

    public boolean compareTo (String string, String operator) {
        return getEnvironment().applyOperator(operator, toString().compareTo(string));
    }

    public boolean compareTo (double number, String operator) {
        Environment environment = getEnvironment();
        return (!environment.isStrict(operator) && environment.applyOperator(operator, toNumber(), number));
    }

    public boolean compareTo (boolean logical, String operator) {
        Environment environment = getEnvironment();
        return (!environment.isStrict(operator) && environment.applyOperator(operator, Boolean.compare(toBoolean(), logical)));
    }

    @Override
    public int compareTo(Node other) {
        return Double.compare(documentPosition, other.documentPosition);
    }

}
