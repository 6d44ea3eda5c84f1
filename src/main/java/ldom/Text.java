package ldom;

public class Text extends Node {

    private StringBuilder text = new StringBuilder();

    public Text (Node parent, double documentPosition, String value) {
        super(parent, documentPosition);
        text.append(value);
    }

    public void addData(String value) {
        text.append(value);
    }

    @Override
    public String depthFirstScan() {
        return "";
    }

    @Override
    public StringBuilder display(StringBuilder builder, String indent) {
        return builder.append(indent).append("Text ").append(documentPosition)
            .append(' ').append(text).append('\n');
    }

    @Override
    public StringBuilder buildString (StringBuilder builder) {
        return builder.append(text);
    }

    @Override
    public Object toObject() {
        return toString();
    }

    @Override
    public StringBuilder toXML(StringBuilder builder, String indent) {
        return builder.append(indent).append(Escaper.escapeXML(text.toString())).append('\n');
    }

    @Override
    public StringBuilder toJSON(StringBuilder builder, boolean isNamed, String indent) {
        return builder.append(indent).append('"').append(Escaper.escape(toString())).append('"');
    }

}
