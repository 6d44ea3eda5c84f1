package parse;

import hapl.Logger;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.TokenSource;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/** A generic ANTLR parser setup */
public class Parser {
	private Class<?> lexerClass;
	private Constructor<?> lexerConstructor;
	private Method lexerRemoveListeners;
	private Method lexerAddListener;
	private Class<?> parserClass;
	private Constructor<?> parserConstructor;
	private Method parserRemoveListeners;
	private Method parserAddListener;
	private Method mainMethod;

	/** Create a parser
	 * @param prefix the prefix of the lexer and parser ANTLR classes
	 * @param main the name of the ANTLR function which is the main entry point
	 */
	public Parser(String prefix, String main) throws Exception {
		lexerClass = Class.forName(prefix + "Lexer");
		lexerConstructor = lexerClass.getConstructor(CharStream.class);
		lexerRemoveListeners = lexerClass.getMethod("removeErrorListeners");
		lexerAddListener = lexerClass.getMethod("addErrorListener", ANTLRErrorListener.class);
		parserClass = Class.forName(prefix + "Parser");
		parserConstructor = parserClass.getConstructor(TokenStream.class);
		parserRemoveListeners = parserClass.getMethod("removeErrorListeners");
		parserAddListener = parserClass.getMethod("addErrorListener", ANTLRErrorListener.class);
		mainMethod = parserClass.getMethod(main);
	}
	
	/** Parse some text
	 * @param data the text to parse
	 * @param errors the error logger
	 * @return the parse node tree, which can be empty but will not be null
	 */
	public ParseNode parseString(String data, Logger errors) throws Exception {
		return parseObject(new ANTLRInputStream(data), errors);
	}
	
	/** Parse a file
	 * @param file the file to parse
	 * @param errors the error logger
	 * @return the parse node tree, which can be empty but will not be null
	 */
	public ParseNode parseFile(File file, Logger errors) throws Exception {
		return parseObject(new ANTLRInputStream(new FileReader(file)), errors);
	}
	
	/** Parse a file
	 * @param path the path of the file to parse
	 * @param errors the error logger
	 * @return the parse node tree, which can be empty but will not be null
	 */
	public ParseNode parseFile(String path, Logger errors) throws Exception {
		return parseObject(new ANTLRInputStream(new FileReader(path)), errors);
	}
	
	private ParseNode parseObject(ANTLRInputStream stream, Logger errors) throws Exception {
		ParseNode n = new ParseNode();
		n.setLogger(errors);
		Object lexer, parser;
		ParseTree tree;
		try {
			lexer = lexerConstructor.newInstance(stream);
			lexerRemoveListeners.invoke(lexer);
			lexerAddListener.invoke(lexer, errors);
			CommonTokenStream tokens = new CommonTokenStream((TokenSource)lexer);
			parser = parserConstructor.newInstance(tokens);
			parserRemoveListeners.invoke(parser);
			parserAddListener.invoke(parser, errors);
			tree = (ParseTree)mainMethod.invoke(parser);
			n = ParseNode.convert(tree);
			n.setLogger(errors);
			
		} catch (Exception e) {
			errors.reportError("Parsing failure: " + e);
		}
		return n;
	}
	
	/** Get an int field's value for an object using reflection */
	static Integer getIntFieldValue(Object object, String name) {
		try {
			return object.getClass().getField(name).getInt(object);
		} catch (Exception e) {
			return null;
		}
	}
	
	/** Get the int result of calling a no-argument method on an object using reflection */
	static Integer getIntMethodValue(Object object, String name) {
		try {
			return (Integer)object.getClass().getMethod(name).invoke(object);
		} catch (Exception e) {
			return null;
		}
	}
	
	/** Get an object field's value for an object using reflection */
	static String getStringFieldValue(Object object, String name) {
		try {
			return object.getClass().getField(name).get(object).toString();
		} catch (Exception e) {
			return null;
		}
	}
}
