// Stand-in for com.adventnet.iam.security.URLRule of the security filter library: the action rules of one path.
package com.adventnet.iam.security;

import java.util.ArrayList;

public class URLRule {

	private String actionParamName;
	private ArrayList<ActionRule> actionRules = new ArrayList<ActionRule>();

	void addActionRule(ActionRule rule) {
		if (rule.getOperationParam() != null) {
			actionParamName = rule.getOperationParam();
		}
		actionRules.add(rule);
	}

	public String getActionParamName() {
		return actionParamName;
	}

	public ActionRule getActionRule(String method, String operationValue) {
		for (ActionRule rule : actionRules) {
			String value = rule.getOperationValue();
			if (rule.isMethodAllowed(method) && (value == null ? operationValue == null : value.equals(operationValue))) {
				return rule;
			}
		}
		return null;
	}
}
