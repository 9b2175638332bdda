// Stands in for the WebNMS framework's com.adventnet.nms.util.XMLNode: one element (or comment) of a file read by XMLDataReader.
package com.adventnet.nms.util;

import java.util.Hashtable;
import java.util.Vector;

public class XMLNode
{
	public static final int ELEMENT = 1;
	public static final int COMMENT = 4;

	private String nodeName;
	private int nodeType;
	private Hashtable attributes = new Hashtable();
	private Vector childNodes = new Vector();

	public XMLNode(String nodeName, int nodeType)
	{
		this.nodeName = nodeName;
		this.nodeType = nodeType;
	}

	public String getNodeName() { return nodeName; }
	public int getNodeType() { return nodeType; }
	public Object getAttribute(String name) { return attributes.get(name); }
	public Hashtable getAttributeList() { return attributes; }
	public Vector getChildNodes() { return childNodes; }
}
