/*
 * Describes the seven positioning attributes of the abs tag: an anchor, four edge distances in
 * pixels, and a width and height. getDescriptor fills a name-to-descriptor map through checkMap on
 * its first call and answers every later lookup from that map. getAttributeIDs lists the same
 * seven names.
 */
package com.tallarix.common.oglml.elementfactories.attributes;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IElementAttributeDescriptorProvider;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class StyledAbsoluteAttributes implements IElementAttributeDescriptorProvider{

	/**
	 * Null until checkMap first runs; after that it holds one descriptor for each ID from
	 * getAttributeIDs, keyed by the same name.
	 */
	private Map<String, IAttributeDescriptor> desc = null;
	
	public String getTagName() {
		return "abs";
	}

	public String[] getAttributeIDs() {
		return new String[]{"anchor","left","right","top","bottom","width","height"};
	}

	protected void checkMap() {
		// Builds the map only once; later calls return at once because desc is no longer null.
		if(desc != null)return;

		desc = new HashMap<String, IAttributeDescriptor>();
		// Anchor takes a named corner type, while the other six take CLASS_INT values.
		desc.put("anchor",new SimpleAttributeDescriptor("anchor","Anchor","How this control should stretch/shrink in its container ","com.tallarix.misc.direction:corner",null));
		desc.put("left",new SimpleAttributeDescriptor("left","Left","Distance (in pixels) from the left ",IAttributeDescriptor.CLASS_INT,null));
		desc.put("right",new SimpleAttributeDescriptor("right","Right","Distance (in pixels) from the right ",IAttributeDescriptor.CLASS_INT,null));
		desc.put("top",new SimpleAttributeDescriptor("top","Top","Distance (in pixels) from the top ",IAttributeDescriptor.CLASS_INT,null));
		desc.put("bottom",new SimpleAttributeDescriptor("bottom","Bottom","Distance (in pixels) from the bottom ",IAttributeDescriptor.CLASS_INT,null));
		desc.put("width",new SimpleAttributeDescriptor("width","Width","The width of the component ",IAttributeDescriptor.CLASS_INT,null));
		desc.put("height",new SimpleAttributeDescriptor("height","Heft","The height of the component ",IAttributeDescriptor.CLASS_INT,null));
	}

	public IAttributeDescriptor getDescriptor(String attributeName) {
		// Returns null for any name outside the seven IDs, such as "depth", because HashMap.get
		// finds no entry.
		checkMap();
		return desc.get(attributeName);
	}

	public String getValueFor(Element element, Component comp, IAttributeDescriptor desc) {
		return null;
	}

	public void applyValue(Element element, Component comp, IAttributeDescriptor desc, String value) {
		
	}

}
