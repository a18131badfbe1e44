/*
 * Keeps device connection settings in a lookup named "hosts", both in the context's in-memory
 * lookup map and in a DOM. In the DOM they are entry elements keyed "device.attribute" inside a
 * lookup element with id "hosts", under a meta element. Adding writes the map and creates or
 * updates DOM entries. Listing regroups the flat keys into one map per device. Removal strips a
 * device's entries from the nearest ancestor lookup and prunes the lookup and its meta once they
 * are empty.
 */
package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.utils.HierarchyHashMap;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.LookupElementFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("rawtypes")
public class ConnectionLookupManager {

	private static ConnectionLookupManager shared = null;
	/**
	 * Created lazily on first use; the class keeps no state of its own.
	 */
	public static ConnectionLookupManager getDefault() {
		if (shared == null) {
			shared = new ConnectionLookupManager();
		}
		return shared;
	}
	

	public void addHostToLookup(String deviceName, Element documentElement,
			Map<String, String> attributes, IStyledElementContext ctx) {
		
		// Each attribute is stored under deviceName.attribute, so cam1 with ip gives key cam1.ip.
		// A null context skips this and only the DOM is updated.
		if (ctx != null) {
			Map<String, String> hosts = LookupElementFactory.findLookup("hosts", ctx);
			
			if (hosts == null) {
				hosts = LookupElementFactory.createLookup("hosts", ctx);
			}
			
			for (String attributeName : attributes.keySet()) {
				hosts.put(deviceName + "." + attributeName, attributes.get(attributeName));
			}
		}
		
		// A meta returned by the search becomes the parent for a new lookup. No result means a new
		// meta is inserted as the first child, with a lookup created under it. A returned lookup
		// is used directly.
		Element foundElement = findExistingLookup(documentElement);
		if (foundElement != null && foundElement.getTagName().equals("meta")) {
			documentElement = foundElement;
			foundElement = null;
		} else if (foundElement == null) {
			foundElement = documentElement.getOwnerDocument().createElement("meta");
			documentElement.insertBefore(foundElement, documentElement.getFirstChild());
			documentElement = foundElement;
			foundElement = null;
		}
		
		if (foundElement == null) {
			foundElement = documentElement.getOwnerDocument().createElement("lookup");
			foundElement.setAttribute("id", "hosts");
			documentElement.insertBefore(foundElement, documentElement.getFirstChild());
		}
		
		// An entry with the same key is overwritten in place, so calling this again updates
		// entries rather than duplicating them.
		for (String attributeName : attributes.keySet()) {
			Element attributeEntry = null;
			NodeList nl = foundElement.getElementsByTagName("entry");
			for (int i = 0; i < nl.getLength(); i++) {
				Element elem = (Element) nl.item(i);
				if (attributeEntry == null && (deviceName + "." + attributeName).equals(elem.getAttribute("key"))) {
					attributeEntry = elem;
				}
				if (attributeEntry != null) {
					break;
				}
			}
			if (attributeEntry == null) {
				attributeEntry = documentElement.getOwnerDocument().createElement("entry");
				foundElement.appendChild(attributeEntry);
				attributeEntry.setAttribute("key", deviceName + "." + attributeName);
			}
			attributeEntry.setTextContent(attributes.get(attributeName));
		}
		
		
	}
	
	
	
	/**
	 * Looks only at direct children, descending into meta elements. A hosts lookup found directly
	 * or inside a meta is returned; otherwise the first meta child, otherwise null. Callers must
	 * tell a meta result from a lookup result.
	 */
	private Element findExistingLookup(Element toCheck) {
		if (toCheck == null) {
			return null;
		}
		Element firstMeta = null;
		NodeList children = toCheck.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element) {
				Element elem = (Element) node;
				if (elem.getTagName().equals("meta")) {
					Element findIt = findExistingLookup(elem);
					if (findIt != null && findIt.getTagName().equals("lookup")) {
						return findIt;
					}

					if (firstMeta == null) {
						firstMeta = elem;
					}
					
				} else 
					if (elem.getTagName().equals("lookup") && "hosts".equals(elem.getAttribute("id"))) { 
					return elem;
				}
			}
		}
		
		return firstMeta;
		
	}

	public Collection<Map<String, String>> getLookupHostsForVisualLogic(
			Element documentElement, IStyledElementContext ctx) {
		
		ArrayList<Map<String, String>> hostList = new ArrayList<Map<String, String>>();
		
		Object obj = null;
		
		// A null context yields an empty list.
		if (ctx == null) {
			return hostList;
		}
		
		if (ctx != null) {
			obj = LookupElementFactory.findLookup("hosts", ctx);
			Set<?> allKeys = null;
			
			if (obj instanceof HierarchyHashMap) {
				allKeys = ((HierarchyHashMap)obj).getCombinedKeySet();
			} else if (obj instanceof Map) {
				allKeys = ((Map<?,?>)obj).keySet();
			}
			
			if (allKeys != null) {
				Map<String, Map<String, String>> allMaps = new HashMap<String, Map<String, String>>();
				for (Object o : allKeys) {
					String key = o.toString();
					// Splits at the last dot, so a.b.ip yields device a.b and field ip. Keys with
					// no dot, or whose only dot is first, are skipped.
					int dotIndex = key.lastIndexOf('.');
					if (dotIndex > 0) {
						String deviceName = key.substring(0, dotIndex);
						String keyName = key.substring(dotIndex + 1);
						String deviceInfo = ((Map<?, ?>)obj).get(key).toString();
						
						Map<String, String> retMap = allMaps.get(deviceName);
						// The first key seen for a device creates its map, seeded with "name", and
						// appends it to the result, so list order follows key iteration order.
						if (retMap == null) {
							retMap = new HashMap<String, String>();
							retMap.put("name", deviceName);
							allMaps.put(deviceName, retMap);
							hostList.add(retMap);
						}
						retMap.put(keyName, deviceInfo);
					}
				}
				return hostList;
			}
		}
		
		
		return hostList;
	}

	
	public void removeHostFromLookup(String deviceName, Element documentElement) {
		
		boolean found = false;
		
		// Climbs from documentElement through its ancestors until some level has a lookup or meta
		// and at least one entry is removed; a level that yields nothing sends the search higher.
		while (documentElement != null && ! found) {
			Element foundElement = null;
			// documentElement moves to its parent on every step here, so the next outer pass
			// starts one level higher.
			while (foundElement == null && documentElement != null) {
				foundElement = findExistingLookup(documentElement);
				
				Node parent = documentElement.getParentNode();
				if (parent instanceof Element) {
					documentElement = (Element) parent;
				} else {
					documentElement = null;
				}
			}

			// Nothing was found up to the root; documentElement is now null, so the outer loop
			// ends.
			if (foundElement == null) {
				continue;
			}
			
			NodeList children = foundElement.getChildNodes();
			ArrayList<Node> toRemove = new ArrayList<Node>();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeName().equals("entry")) {
					NamedNodeMap attributes = node.getAttributes();
					if (attributes.getNamedItem("key") != null) {
						String deviceInfo = attributes.getNamedItem("key").getNodeValue();
						
						// The device name is everything before the last dot, matching how
						// addHostToLookup builds keys.
						int lastDot = deviceInfo.lastIndexOf('.');
						if (lastDot >= 0) {
							String devName = deviceInfo.substring(0, lastDot);
							String keyName = deviceInfo.substring(lastDot + 1);
							if (keyName.equals("devicetype")) {
								
							}
							if (deviceName.equals(devName)) {
								toRemove.add(node);
							}
						}
					}
				}
			}
			
			// Removal waits until the scan is done, because removing from the live child list
			// while indexing it would skip siblings.
			for (Node removeMe : toRemove) {
				found = true;
				foundElement.removeChild(removeMe);
			}
			
			if (found) {
				NodeList nl = foundElement.getElementsByTagName("entry");
				// An emptied lookup is removed, and so is its meta parent when no element children
				// remain in it.
				if (nl.getLength() == 0) {
					//time to delete this lookup
					Node meta = foundElement.getParentNode();
					meta.removeChild(foundElement);
					if (meta instanceof Element && ((Element)meta).getTagName().equals("meta")) {
						boolean hasChildren = false;
						NodeList metaChildren = meta.getChildNodes();
						for (int i = 0; i < metaChildren.getLength(); i++) {
							Node child = metaChildren.item(i);
							if (child instanceof Element) {
								hasChildren = true;
								break;
							}
						}
						
						if (! hasChildren) {
							meta.getParentNode().removeChild(meta);
						}
					}
				}
			}
			
		}
	}

}
