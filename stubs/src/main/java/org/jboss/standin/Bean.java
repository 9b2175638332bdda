// Stands in for a JBoss AS management MBean (jboss.system, jboss.web, jboss.management.local,
// jboss.jca, jboss.mq.destination, jboss.jta): its attributes are the values the server holds,
// read and changed through the MBean server, and it reports the JBoss class it stands for.
package org.jboss.standin;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

public class Bean implements DynamicMBean {
	private String className;
	private Hashtable attributes = new Hashtable();

	public Bean(String className) {
		this.className = className;
	}

	public Object getAttribute(String name) throws AttributeNotFoundException {
		if (!attributes.containsKey(name)) {
			throw new AttributeNotFoundException(name);
		}
		return attributes.get(name);
	}

	/**
	 * Any name is stored, even one the JBoss MBean lacks or only reads, where a JBoss MBean throws
	 * AttributeNotFoundException.
	 */
	public void setAttribute(Attribute attribute) {
		attributes.put(attribute.getName(), attribute.getValue());
	}

	public AttributeList getAttributes(String[] names) {
		AttributeList list = new AttributeList();
		for (int i = 0; i < names.length; i++) {
			if (attributes.containsKey(names[i])) {
				list.add(new Attribute(names[i], attributes.get(names[i])));
			}
		}
		return list;
	}

	public AttributeList setAttributes(AttributeList list) {
		for (int i = 0; i < list.size(); i++) {
			setAttribute((Attribute) list.get(i));
		}
		return list;
	}

	/**
	 * Every operation fails here, where JBoss's MBeans run their operations.
	 */
	public Object invoke(String operation, Object[] params, String[] signature) throws ReflectionException {
		throw new ReflectionException(new NoSuchMethodException(operation));
	}

	public MBeanInfo getMBeanInfo() {
		MBeanAttributeInfo[] info = new MBeanAttributeInfo[attributes.size()];
		Enumeration names = attributes.keys();
		for (int i = 0; i < info.length; i++) {
			String name = (String) names.nextElement();
			info[i] = new MBeanAttributeInfo(name, attributes.get(name).getClass().getName(), name, true, true, false);
		}
		return new MBeanInfo(className, className, info, null, null, null);
	}
}
