package hapl;

import ldom.JSONReader;
import ldom.XMLReader;

public class ReaderFactory {
	
	// ReaderFactory can instantiate readers for XML documents, JSON expressions and queries in any
	// particular semantics. Instances of this class are constructed by a factory method in this
	// class, and any reader that comes out of this factory can parse entites written in the semantics
	// specified when calling the factory method.
	
	private Environment environment = null;
	
	private ReaderFactory() {}
	
	public static ReaderFactory newInstance(String querySemantics) throws Exception {
		ReaderFactory factory = new ReaderFactory();
		factory.environment   = new Environment(querySemantics);
		return factory;
	}
	
	public XMLReader newXMLReader() throws Exception {
		return new XMLReader(environment);
	}
	
	public JSONReader newJSONReader() throws Exception {
		return new JSONReader(environment);
	}
	
	public JSONReader newJSONReader(String expression) throws Exception {
		return new JSONReader(environment, expression);
	}
	
	public QueryReader newQueryReader() throws Exception {
		return new QueryReader(environment);
	}

}
