// Stands in for the WebNMS framework's com.adventnet.nms.util.XMLDataReader: parses an XML file into XMLNode trees.
package com.adventnet.nms.util;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDataReader
{
	private XMLNode rootNode = null;

	public XMLDataReader(String fileName, boolean validate)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validate);
			Element root = factory.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
			rootNode = toXMLNode(root);
		}
		catch (Exception e)
		{
			System.err.println("Unable to read the XML file " + fileName + " : " + e);
		}
	}

	private static XMLNode toXMLNode(Node node)
	{
		if (node.getNodeType() == Node.COMMENT_NODE)
		{
			return new XMLNode("#comment", XMLNode.COMMENT);
		}
		XMLNode xnode = new XMLNode(node.getNodeName(), XMLNode.ELEMENT);
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			xnode.getAttributeList().put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			short type = children.item(i).getNodeType();
			if (type == Node.ELEMENT_NODE || type == Node.COMMENT_NODE)
			{
				xnode.getChildNodes().addElement(toXMLNode(children.item(i)));
			}
		}
		return xnode;
	}

	public XMLNode getRootNode()
	{
		return rootNode;
	}

	public Vector getRootChildNodes()
	{
		return rootNode == null ? new Vector() : rootNode.getChildNodes();
	}
}
