// Stand-in for com.adventnet.iam.security.ParameterRule of the security filter library: a <param> of a URL rule.
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class ParameterRule {

	private HashMap<String, String> attributes;
	private Pattern pattern;

	public ParameterRule(Element param) {
		attributes = ActionRule.attributesOf(param);
		if (getAllowedValueRegex() != null) {
			pattern = Pattern.compile(getAllowedValueRegex());
		}
	}

	public String getCustomAttribute(String name) {
		return attributes.get(name);
	}

	public String getParamName() {
		return attributes.get("name");
	}

	public String getAllowedValueRegex() {
		return attributes.get("regex");
	}

	public Pattern getAllowedValuePattern() {
		return pattern;
	}

	public String getDataType() {
		return attributes.containsKey("type") ? attributes.get("type") : "String";
	}

	public boolean isSecret() {
		return "true".equals(attributes.get("secret"));
	}

	public int getMinOccurrences() {
		return getInt("min-occurrences", 0);
	}

	public int getMaxOccurrences() {
		return getInt("max-occurrences", 1);
	}

	public int getMinLength() {
		return getInt("min-len", 0);
	}

	public int getMaxLength() {
		return getInt("max-len", 100);
	}

	public String getArraySize() {
		return attributes.get("array-size");
	}

	private int getInt(String name, int def) {
		String value = attributes.get(name);
		return value == null ? def : Integer.parseInt(value);
	}

	@Override
	public String toString() {
		return "ParameterRule" + attributes;
	}
}
