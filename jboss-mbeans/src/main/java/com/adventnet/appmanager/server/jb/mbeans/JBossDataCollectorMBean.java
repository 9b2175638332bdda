package com.adventnet.appmanager.server.jb.mbeans;

import com.adventnet.nms.applnfw.datacollection.server.model.ApplnData;

import java.util.ArrayList;
import java.util.Properties;

import javax.management.ObjectName;

import org.jboss.system.ServiceMBean;

/**
 * Management interface of JBossDataCollector: the JBoss service life cycle and the collector's getters.
 */
public interface JBossDataCollectorMBean extends ServiceMBean {
	/**
	 * Getter and setter together make WebServiceName a read-write attribute.
	 */
	public ObjectName getWebServiceName();

	public void setWebServiceName(ObjectName webServiceName);

	public String getAgentVersion();

	/**
	 * The only getter declared to throw a checked exception, so callers must handle failure here.
	 */
	public ArrayList getApplicationDetails(Properties conf) throws Exception;

	public ArrayList getWebModuleDetails(Properties conf);

	public ArrayList getEJBModuleDetails(Properties conf);

	public ArrayList getJDBCDetails(Properties conf);

	public ArrayList getConnectionPoolStats();

	public ArrayList getServletDetails(Properties config);

	public ArrayList getEJBDetails(Properties config);

	public ArrayList getEJBMethodDetails(Properties config);

	public ApplnData getServerDetails(Properties conf);

	/**
	 * Read over JMX as the attribute ServerDetails; the overload taking Properties is an operation
	 * called with a conf.
	 */
	public Properties getServerDetails();

	public ArrayList getApplicationDetails();

	public ArrayList getWebServerStats(Properties config);

	public Properties getWebServerStatistics();

	public ArrayList getJVMStats(Properties config);

	public Properties getJVMStats();
}
