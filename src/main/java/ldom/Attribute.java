/*
 * Holds one name/value pair attached to an element. Its string, object and buildString forms are
 * all just the raw value, while display and toXML also render the qualified name; JSON output and
 * scans yield nothing.
 */
package ldom;

public class Attribute extends Node {

    private String uri;
    private String qName;
    private String value;

    public Attribute (Node parent, double documentPosition, String uri, String qName, String value) {
        super(parent, documentPosition);
        this.uri = uri;
        this.qName = qName;
        this.value = value;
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
     * Attributes carry no children, so a scan has no messages to report.
     */
    @Override
    public String depthFirstScan () {
        return "";
    }

    @Override
    public StringBuilder display(StringBuilder builder, String indent) {
        return builder.append(indent).append("Attribute ").append(documentPosition)
            .append(' ').append(qName).append("='").append(value).append('\'').append('\n')
        ;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public StringBuilder buildString (StringBuilder builder) {
        return builder.append(value);
    }

    @Override
    public Object toObject() {
        return value;
    }

    @Override
    public StringBuilder toXML(StringBuilder builder, String indent) {
        // Only the value is escaped. The indent argument serves as the separator, and Element
        // passes a single space, producing text like ` id="..."` after the tag name.
        builder.append(indent).append(qName).append("=\"").append(Escaper.escapeXML(value)).append('"');
        return builder;
    }

    /**
     * Attributes add nothing to JSON output; the builder is returned unchanged.
     */
    @Override
    public StringBuilder toJSON(StringBuilder builder, boolean isNamed, String indent) {
        return builder;
    }

}
