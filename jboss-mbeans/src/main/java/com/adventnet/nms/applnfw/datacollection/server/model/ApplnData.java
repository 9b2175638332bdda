package com.adventnet.nms.applnfw.datacollection.server.model;

import java.io.Serializable;
import java.util.Properties;

/**
 * One collected record: the properties read for a component and the time they were collected.
 */
public class ApplnData implements Serializable {
	private Properties properties = new Properties();
	/**
	 * Stays -1 until setCollectionTime is called.
	 */
	private long collectionTime = -1;

	/**
	 * Keeps the given reference, so a null replaces the empty default and getProperties then
	 * returns null.
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setCollectionTime(long collectionTime) {
		this.collectionTime = collectionTime;
	}

	public long getCollectionTime() {
		return collectionTime;
	}
}
