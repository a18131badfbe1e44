package com.tallarix.common.oglml.utils;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;
import org.w3c.dom.ls.LSSerializer;

/**
 * Class to handle DOM parsing
 * @category DOM
 */
public class ParserWithInput {

    /**
     * Cache to store created {@code ParserWithInput} objects
     */
	private static Map<Thread, ParserWithInput> parserMap = new ConcurrentHashMap<>();

	/**
     * Create a new parser or return an existing one depending on if a {@code ParserWithInput} object is already associated
     * with the current thread.
     * @return {@code ParserWithInput} object associated with the current thread.
	 */
	public static ParserWithInput getParserWithInput() {
		// Keeps one parser per thread. Entries are never removed, so the map keeps growing as new
		// threads call this.
		Thread myThread = Thread.currentThread();
		ParserWithInput parser = parserMap.get(Thread.currentThread());

        // Two calls from the same thread cannot race, so the get-then-put needs no atomic step.
        if (parser == null) {
			try {
				parser = new ParserWithInput();
				parserMap.put(myThread, parser);
			}
			catch (ClassCastException e) {
				e.printStackTrace();
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			catch (InstantiationException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		// If building the parser fails, null is returned and nothing is cached, so the next call
		// tries again.
		return parser;
	}

	// Each instance may only be used from the thread that created it.
	private Thread createdThread = Thread.currentThread();


	private DOMImplementationLS ls;
	private LSParser parser;


	/**
	 * Constructor for this class that sets parameters for the parser
	 * @throws ClassCastException -
	 * @throws ClassNotFoundException -
	 * @throws InstantiationException -
	 * @throws IllegalAccessException -
	 */
    public ParserWithInput() throws ClassCastException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
		ls = (DOMImplementationLS)registry.getDOMImplementation("LS");
		parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);

		// Keeping comments and CDATA sections lets a parse followed by serialization keep both in
		// the document.
		parser.getDomConfig().setParameter("comments", Boolean.TRUE);
		parser.getDomConfig().setParameter("cdata-sections", Boolean.TRUE);
		parser.getDomConfig().setParameter("split-cdata-sections", Boolean.TRUE);
		// Every external resource resolves to an empty input, so the parser never fetches DTDs or
		// entities from outside.
		parser.getDomConfig().setParameter("resource-resolver", new LSResourceResolver() {
			@Override
			public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
				LSInput empty = ls.createLSInput();
				empty.setStringData("");
				empty.setPublicId(publicId);
				empty.setSystemId(systemId);
				empty.setBaseURI(baseURI);
				return empty;
			}
		});
	}

	/**
     * Getter for {@code createdThread}.
     * @return The {@code createdThread}.
	 */
	protected Thread getCreatedThread() {
		return createdThread;
	}

	/**
     * Getter for {@code ls}. This must be called from the same thread that created the {@code ParserWithInput} object.
     * @return The {@code DOMImplementationLS} from the {@code ParserWithInput} object associated with the current thread.
	 */
	public DOMImplementationLS getDOM() {
		// DOM parsers are not thread-safe, so use from any other thread fails fast.
		if (Thread.currentThread() != createdThread) {
			throw new RuntimeException("Expected " + createdThread + " got " + Thread.currentThread());
		}
		return ls;
	}

    /**
     * Getter for {@code parser}. This must be called from the same thread that created the {@code ParserWithInput} object.
     * @return The {@code LSParser} from the {@code ParserWithInput} object associated with the current thread.
     */
	public LSParser getParser() {
		if (Thread.currentThread() != createdThread) {
			throw new RuntimeException("Expected " + createdThread + " got " + Thread.currentThread());
		}
		return parser;
	}

    public LSInput createInput(InputStream data) {
        // Unlike getDOM, the createInput methods do not check which thread is calling them.
        LSInput input = ls.createLSInput();
        input.setByteStream(data);
        return input;
    }

    public LSInput createInput(Reader data) {
        LSInput input = ls.createLSInput();
        input.setCharacterStream(data);
        return input;
    }

    public LSInput createInput(String data) {
        LSInput input = ls.createLSInput();
        input.setStringData(data);
        return input;
    }

    public LSSerializer createSerializer(boolean declareXML) {
        LSSerializer ser = getDOM().createLSSerializer();

        ser.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
        // Only the XML declaration depends on the caller; pretty printing is always on.
        ser.getDomConfig().setParameter("xml-declaration", declareXML);
        ser.getDomConfig().setParameter("cdata-sections", Boolean.TRUE);
        ser.getDomConfig().setParameter("split-cdata-sections", Boolean.TRUE);
        ser.getDomConfig().setParameter("comments", Boolean.TRUE);

        return ser;
    }

    /**
     * Returns an output for serializers that defaults to UTF-8 encoding
     * @return An output for serializers
     */
    public LSOutput createOutput() {
        LSOutput out = getDOM().createLSOutput();
        out.setEncoding("UTF-8");
        return out;
    }
}
