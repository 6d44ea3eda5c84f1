package ldom;

import hapl.Environment;
import hapl.Logger;

import java.util.ArrayDeque;
import java.util.Deque;

import ldom.grammar.JSONBaseListener;
import ldom.grammar.JSONLexer;
import ldom.grammar.JSONParser;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

public class JSONReader extends JSONBaseListener {

    private Environment environment;
    private String expression;
    private Deque<Node> nodes = new ArrayDeque<>();
    private Node lastElement;
    private int position;

    public JSONReader (Environment environment) {
        this.environment = environment;
    }

    public JSONReader (Environment environment, String expression) {
        this(environment);
        this.expression = expression;
    }

    public Document read() {
        return readString(expression);
    }

    public Document readString (String json) {
        Document document = new Document(environment);
        document.setOrigin("JSON");
        Logger logger = new Logger();
        document.setLogger(logger);
        nodes.clear();
        nodes.push(document);
        position = 0;
        JSONLexer lexer = new JSONLexer(CharStreams.fromString(json));
        lexer.removeErrorListeners();
        lexer.addErrorListener(logger);
        JSONParser parser = new JSONParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(logger);
        ParseTree tree = parser.main();
        if(!logger.errorOccurred()) {
            ParseTreeWalker.DEFAULT.walk(this, tree);
        }
        return document;
    }

    // The generated parser has no listener dispatch of its own.
    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
        if(ctx instanceof JSONParser.ValueContext) {
            enterValue((JSONParser.ValueContext) ctx);
        }
    }

    @Override
    public void exitEveryRule(ParserRuleContext ctx) {
        if(ctx instanceof JSONParser.ValueContext) {
            exitValue((JSONParser.ValueContext) ctx);
        }
    }

    @Override
    public void enterValue(JSONParser.ValueContext ctx) {
        Node parent = nodes.peek();
        String name = "";
        if(ctx.getParent() instanceof JSONParser.PairContext) {
            name = unescape(((JSONParser.PairContext) ctx.getParent()).STRING().getText());
        }
        DataNode node;
        if(ctx.object() != null) {
            node = new DataNode(true, parent, position++, name);
        } else if(ctx.array() != null) {
            node = new DataNode(false, parent, position++, name);
        } else if(ctx.STRING() != null) {
            node = new DataNode(parent, position++, name, unescape(ctx.STRING().getText()));
        } else if(ctx.NUMBER() != null) {
            node = new DataNode(parent, position++, name, Double.parseDouble(ctx.NUMBER().getText()));
        } else if(ctx.getText().equals("null")) {
            node = new DataNode(parent, position++, name);
        } else {
            node = new DataNode(parent, position++, name, ctx.getText().equals("true"));
        }
        nodes.push(node);
        lastElement = node;
    }

    @Override
    public void exitValue(JSONParser.ValueContext ctx) {
        nodes.pop().complete(lastElement);
    }

    // Removes the quotes around a JSON string and replaces its escapes.
    private static String unescape(String quoted) {
        StringBuilder builder = new StringBuilder();
        for(int i = 1; i < quoted.length() - 1; i++) {
            char c = quoted.charAt(i);
            if(c == '\\') {
                c = quoted.charAt(++i);
                switch(c) {
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'u':
                        c = (char) Integer.parseInt(quoted.substring(i + 1, i + 5), 16);
                        i += 4;
                        break;
                    default:
                        break;
                }
            }
            builder.append(c);
        }
        return builder.toString();
    }

}
