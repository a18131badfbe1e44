package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.utils.ObjectChoice;
import com.tallarix.common.oglml.utils.ParserWithInput;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SimpleTemplateReader class to read lists of templates in a basic XML format.
 * 
 */
public class SimpleTemplateReader {
    private final boolean sortedChoices;
    
    /**
     * Instantiates a new SimpleTemplateReader for unordered lists.
     */
    public SimpleTemplateReader() {
        this(false);
    }
    
    /**
     * Instantiates a new SimpleTemplateReader, indicating if output should be sorted lists.
     * @param sortedChoices if generated output lists should be sorted.
     */
    public SimpleTemplateReader(boolean sortedChoices) {
        this.sortedChoices = sortedChoices;
    }
   
    
    /**
     * Read source doc from {@link URL} file, and extract object choices lists of templates.
     * 
     * @param uri the {@link URL} of the template list file.
     * 
     * @return choices to use or null
     */
    @SuppressWarnings("unchecked")
    public ObjectChoice<String>[] readChoices(URL uri) {
        if(uri != null) {
            ParserWithInput pwi = ParserWithInput.getParserWithInput();
            try {
                // Any parse or I/O failure falls to the catch below and gives null, not an empty
                // array.
                Document doc = pwi.getParser().parseURI(uri.toURI().toASCIIString());
                if(doc != null) {
                    List<ObjectChoice<String>> templates = new LinkedList<>();
                    
                    // Finds template elements at any depth in the document.
                    NodeList nl = doc.getElementsByTagName("template");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element node = (Element) nl.item(i);
                        String name = node.getAttribute("name");
                        String value = null;
                        // A value attribute wins over a nested value element; only the first
                        // nested one is used.
                        if(node.hasAttribute("value")) {
                            value = node.getAttribute("value");
                        }
                        else {
                            NodeList vl = node.getElementsByTagName("value");
                            if(vl.getLength() > 0) {
                                value = vl.item(0).getTextContent();
                            }
                        }
                        // Templates with an empty name or value are skipped without any message.
                        if(name != null && value != null && !name.isEmpty() && !value.isEmpty()) {
                            templates.add(new ObjectChoice<>(name, value));
                        }
                    }
                    if(sortedChoices) {
                        // Sorts by name ignoring case; the sort is stable, so equal names keep
                        // their document order.
                        templates.sort((a,b)->{return a.getName().compareToIgnoreCase(b.getName());});
                    }
                    
                    return templates.toArray(new ObjectChoice[templates.size()]);
                } else { return null; }
            }
            catch(Exception e) {
                return null;
            }
        } else { return null; }
    }


}
