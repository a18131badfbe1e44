package com.tallarix.common.oglml.utils;

import java.util.HashMap;
import java.util.WeakHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Class that can add user data to an xml Document to help associate a Java
 * Object with that document.
 *
 */
public class NodeDataTracker {

	/**
	 * User data key identifying the NodeDataTracker
	 */
	public static final String OGLML_NODE_DATA_TRACKER = "com.tallarix.common.oglml.NodeDataTracker";

	/**
	 * Removes data from an xml node.
	 * @param node  An xml Node.  Usually a Document Node.
	 * @param entireDocument If true, the NodeDataTracker for the entire document will be cleared.
	 * Otherwise just this Node's data will be cleared.
	 * @return true if any data was cleared.
	 */
	public static boolean clear(Node node, boolean entireDocument){
		if (node==null)
			return false;
		// Data lives on the owning Document, so every node of that document reaches the same
		// tracker. A node without an owner document yields false.
		final Document d = (node instanceof Document) ? (Document) node : node.getOwnerDocument();
		if (d==null)
			return false;
		Object o = d.getUserData(OGLML_NODE_DATA_TRACKER);
		if (!(o instanceof NodeDataTracker))
			return false;
		// Clearing the whole document also detaches the tracker, so the next getNodeDataTracker
		// call creates a fresh, empty one.
		if (entireDocument){
			d.setUserData(OGLML_NODE_DATA_TRACKER, null, null); //remove the node data
			return ((NodeDataTracker) o).clearAllData();
		}
		else{
			return ((NodeDataTracker) o).clearAllData(node);
		}
	}
		
	/**
	 * Gets the NodeDataTracker of the node's document, creating it if necessary.
	 */
	public static NodeDataTracker getNodeDataTracker(Node node){
		if (node==null)
			return null;
		final Document d = (node instanceof Document) ? (Document) node : node.getOwnerDocument();
		if (d==null)
			return null;
		Object o = d.getUserData(OGLML_NODE_DATA_TRACKER);
		// Any non-tracker value under this key is replaced. With no UserDataHandler, nothing is
		// notified when nodes are cloned, imported or renamed.
		if (!(o instanceof NodeDataTracker)){
			o = new NodeDataTracker();
			//create/replace if necessary
			d.setUserData(OGLML_NODE_DATA_TRACKER, o, null);
		}
		return (NodeDataTracker) o;
	}
	
	/**
	 * Sets the key / object combination.
	 * @param n The node to put the data on.  This is used as a look up to the Java object
	 * @param key A String that identifies what would be stored in the same way as an attribute name.
	 * @param value The object to store in this relationship
	 */
	public void setUserData(Node n, String key, Object value){
		if (n==null || key == null){
			return;
		}
		HashMap<String, Object> hm = null;
		//need to sync on the list of all nodes, so nodes don't get removed while keys are being added
		synchronized(nodesWithData){
			hm = nodesWithData.get(n);
			// Removing a key from a node without data is a no-op rather than creating an empty
			// map.
			if (hm==null && value==null)
				return;  //so we don't set a value to null then immediately remove it
			if (hm==null){
				hm = new HashMap<String, Object>();
				nodesWithData.put(n, hm);
			}
		}
		//now it's safe to sync on the map so the data is consistent
		synchronized(hm){
			// Storing null removes the key, and the node's entry is dropped once its last key is
			// gone.
			if (value==null)
				hm.remove(key);
			else
				hm.put(key, value);
			
			//cleanup if the Object is empty
			if (hm.isEmpty())
				clearAllData(n);
			
		}
	}
	
	
	/**
	 * Clears all stored information about  nodes.
	 * @return true if any data was cleared.  
	 */
	public boolean clearAllData(){
		// Reports whether any node held data before clearing.
		final boolean ret = !nodesWithData.isEmpty();
		nodesWithData.clear();
		return ret;
	}
	
	/**
	 * Removes all data this tracker stores for the given node.
	 * @param n 
	 */
	public boolean clearAllData(Node n){
		//need to sync on the node list, so data isn't added while node entries are being removed
		synchronized(nodesWithData){
			//mark that all data can be safely removed
			return nodesWithData.remove(n)!=null;
		}
	}
	
	/**
	 * Gets the data stored for the key / node combination.
	 * @param n The node the data is on.  This is used as a look up to the Java object
	 * @param key A String that identifies what will be returned
	 * @return The data that corresponds to the key / node combination.
	 */
	public Object getUserData(Node n, String key){
		if (n==null || key == null){
			return null;
		}
		HashMap<String, Object> hm = null;
		//synch on node list so HashMaps aren't removed while data is being returned.
		synchronized(nodesWithData){
			// The lookup happens under the node-map lock, so the map cannot be dropped mid-read.
			hm = nodesWithData.get(n);
			if (hm==null)
				return null;
			return hm.get(key);
		}
	}
	
	
	/**
	 * Keys are weak, so a node's data disappears once the node is otherwise unreachable. A value
	 * that references its own node keeps the entry alive.
	 */
	private WeakHashMap<Node, HashMap<String, Object>> nodesWithData = new WeakHashMap<Node, HashMap<String, Object>>();
	
}
