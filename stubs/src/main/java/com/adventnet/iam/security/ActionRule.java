// Stand-in for com.adventnet.iam.security.ActionRule of the security filter library: one <url> element
// (path, methods, operation value, custom attributes such as deny-operation, and its <param> rules).
package com.adventnet.iam.security;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ActionRule {

	private HashMap<String, String> attributes;
	private LinkedHashMap<String, ParameterRule> paramRules = new LinkedHashMap<String, ParameterRule>();
	private List<String> methods;

	public ActionRule(Element url) {
		attributes = attributesOf(url);
		String method = attributes.containsKey("method") ? attributes.get("method") : "get";
		methods = Arrays.asList(method.toLowerCase().split("\\s*,\\s*"));
		NodeList params = url.getElementsByTagName("param");
		for (int i = 0; i < params.getLength(); i++) {
			ParameterRule rule = new ParameterRule((Element) params.item(i));
			paramRules.put(rule.getParamName(), rule);
		}
	}

	// the attributes of a rule element (<url> or <param>) by name
	static HashMap<String, String> attributesOf(Element element) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return attributes;
	}

	public String getCustomAttribute(String name) {
		return attributes.get(name);
	}

	public String getPath() {
		return attributes.get("path");
	}

	public String getOperationParam() {
		return attributes.get("operation-param");
	}

	public String getOperationValue() {
		return attributes.get("operation-value");
	}

	public boolean isMethodAllowed(String method) {
		return method != null && methods.contains(method.toLowerCase());
	}

	public ParameterRule getParameterRule(String paramName) {
		return paramRules.get(paramName);
	}

	public LinkedHashMap<String, ParameterRule> getParameterRules() {
		return paramRules;
	}

	@Override
	public String toString() {
		return "ActionRule" + attributes;
	}
}
