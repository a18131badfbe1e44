/*
 * Holds a DOM layout document, either parsed from an input stream or passed in as a Document or
 * Element, and returns its root, a chosen element, or an element found by its id attribute.
 * Parsing goes through init, which stores the result with setDocument. Every getter returns null
 * until a document is present.
 */
package com.tallarix.common.oglml;

import com.tallarix.common.oglml.utils.EncPanelUtils;
import com.tallarix.common.oglml.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Basic implementation for IXMLLayoutDescriptor.
 */
public class XMLLayoutDescriptor implements IXMLLayoutDescriptor {
    
    private boolean initialized = false;
    
    private Document document;
    private Element layoutElement;
    public XMLLayoutDescriptor() {
        
    }
    
    /**
     * Parses the stream right away, so parser-configuration, SAX and I/O errors leave the
     * constructor.
     */
    public XMLLayoutDescriptor(InputStream is) throws ParserConfigurationException, SAXException,
            IOException {
        init(is);
    }
    
    /**
     * Sets initialized without checking the argument; the getters look only at whether the
     * document is non-null.
     */
    public XMLLayoutDescriptor(Document document) {
        initialized = true;
        this.document = document;
    }
    
    /**
     * The element's owner document becomes the document, and getLayoutElement() returns this
     * element instead of the root.
     */
    public XMLLayoutDescriptor(Element element) {
        initialized = true;
        this.document = element.getOwnerDocument();
        this.layoutElement = element;
    }
    
    /**
     * The stream goes through EncPanelUtils before the parser reads it, and setDocument then sets
     * the initialized flag from whether a document resulted.
     */
    public void init(InputStream is) throws ParserConfigurationException, SAXException,
            IOException {
        try {
            is = EncPanelUtils.getDefault().initInputStream(is);
            DocumentBuilderFactory factory = XMLUtils.getSecuredDocumentBuilderFactoryImpl();
            DocumentBuilder parser = factory.newDocumentBuilder();
            this.setDocument(parser.parse(is));       
        }
        catch(SAXException ex) {
            throw ex;
        }
        
    }
    
    /**
     * The getters use this check, which looks only at the document and not at the initialized flag
     * or the layout element.
     */
    protected boolean checkInit() {
        if(document != null)
            return true;
        return false;
    }
    
    /**
     * When a layout element is set, this is true only while that element is attached: it needs an
     * owner document and either a parent node or to be that document's root. An element removed
     * from its tree therefore makes this false.
     */
    public boolean isInitialized() {
        if(initialized && layoutElement != null) {
            if(layoutElement.getOwnerDocument() == null)
                return false;
            // either has a parent or is the doc element
            if((layoutElement.getParentNode() != null) || (layoutElement == layoutElement.getOwnerDocument().getDocumentElement())) {
                return true;
            }
            return false;
        }
        return initialized;
    }

    /**
     * DOM based layout descriptor guarantees DOM implementation.
     */
    public int getType() {
        return TYPE_XML;
    }
    
    public Document getDocument() {
        if(!checkInit()) {
            return null;
        }
        return document;
    }
    
    /**
     * Passing null also clears the initialized flag.
     */
    public void setDocument(Document document) {
        this.document = document;
        this.initialized = document != null;
    }
    
    public Element getLayoutElement(String elementId) {
        if(!checkInit()) {
            return null;
        }
        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xpath = xpf.newXPath();
            // bind the id as a variable so it can't alter the expression
            String idValue = String.valueOf(elementId);
            // The resolver returns the same value for every variable name, so $id is the only
            // variable the expression needs. A null elementId becomes the text "null" through
            // String.valueOf.
            xpath.setXPathVariableResolver(variableName -> idValue);
            XPathExpression expr = xpath.compile("//*[@id = $id]");
            // NODE yields the first match in document order, so two elements with id="a" give the
            // earlier one. No match gives null, which fails the instanceof check.
            Object o = expr.evaluate(document, XPathConstants.NODE);
            if(!(o instanceof Element)) {   
                return null;
            }
            return (Element)o;
        } catch (XPathExpressionException e) {
            // Compile or evaluation errors are printed, and the method falls through to return
            // null.
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Prefers the element given at construction, otherwise the document's root element.
     */
    @Override
    public Element getLayoutElement() {
        if(!checkInit()) {
            return null;
        }
        if(layoutElement != null)
            return layoutElement;
        
        return document.getDocumentElement();
    }

   
}
