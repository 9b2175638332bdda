/*
 * Reads the JMX attributes of a JBoss server's own MBeans and turns them into property sets and
 * data objects for a monitoring collector. At service start, initialiseServerDetails records
 * server-wide facts in serverprops and finds the domain MBean. initialiseApplicationDetails then
 * walks that domain's servers and deployed objects, filling the shared lists of applications, web
 * and EJB modules, EJBs, servlets and EJB method timings. Some getters return those lists as they
 * stand, and others rebuild them first. The per-poll methods take a config carrying
 * "collectionTime" and a "param" Properties that maps resource ids to ObjectName strings, and
 * build fresh rows for each entry. preRegister must run before any query, because every lookup
 * goes through the MBeanServer it stores.
 */
package com.adventnet.appmanager.server.jb.mbeans;

import com.adventnet.appmanager.server.jb.data.ApplicationDetails;
import com.adventnet.appmanager.server.jb.data.EJBDetails;
import com.adventnet.appmanager.server.jb.data.EJBMethodDetails;
import com.adventnet.appmanager.server.jb.data.JBWebAppData;
import com.adventnet.appmanager.server.jb.data.JDBCDetails;
import com.adventnet.appmanager.server.jb.data.JMSDetails;
import com.adventnet.appmanager.server.jb.data.ServerDetails;
import com.adventnet.appmanager.server.jb.data.ServletDetails;
import com.adventnet.appmanager.server.jb.data.WebServerDetails;
import com.adventnet.appmanager.server.wlogic.data.WLSJVMData;
import com.adventnet.appmanager.server.wlogic.data.WLSServletData;
import com.adventnet.nms.applnfw.datacollection.server.model.ApplnData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;
import javax.management.openmbean.CompositeData;

import org.jboss.system.ServiceMBeanSupport;
import org.w3c.dom.Element;

public class JBossDataCollector extends ServiceMBeanSupport implements JBossDataCollectorMBean,
		MBeanRegistration {
	/**
	 * Null until preRegister stores the registering server, and null again after postDeregister.
	 */
	private MBeanServer server = null;
	/**
	 * Filled once by initialiseServerDetails. getServerDetails(Properties) later stamps per-call
	 * keys onto this same object before cloning it.
	 */
	private Properties serverprops = new Properties();
	boolean datainitialised = false;
	private String agentversion = "1.1";
	/**
	 * The LocalJBossServerDomain MBean found at start. It is also the source of the JNDI service
	 * and the WAR deployer even when the J2EEDomain below is chosen for listing servers.
	 */
	private ObjectName domainMBean = null;
	/**
	 * Set, together with isJ2EEDomain, only when a J2EEDomain MBean answers to "servers" or
	 * "Servers". It then takes precedence for the server list and the domain name.
	 */
	private ObjectName domainMBeanJ2EEDomain = null;
	private boolean isJ2EEDomain=false;
	/**
	 * Set by initialiseJettyServerDetails when a JettyMBean exists; getWebServerStatistics reads
	 * its counters.
	 */
	private ObjectName jettyserverMBean = null;
	/**
	 * initialiseApplicationDetails assigns new lists rather than clearing these, so a list already
	 * returned to a caller keeps its earlier snapshot.
	 */
	private ArrayList vApplications = new ArrayList(); // List of present applications
	private ArrayList vServiceArchives = new ArrayList(); // List of service archives
	private ArrayList vWebApplications = new ArrayList(); // List of web modules
	private ArrayList vEJBApplications = new ArrayList(); // List of EJB modules
	private ArrayList vEJBs = new ArrayList(); // Description of ejb's
	private ArrayList vServlets = new ArrayList(); // List of servlets
	/**
	 * Names of the WebModule deployed objects seen at the last initialisation. getWebServerStats
	 * uses it to drop param entries for modules no longer deployed.
	 */
	private ArrayList webappsList = new ArrayList();
	/**
	 * Filled by the updateEJBMethodStats overloads during initialisation; its rows carry no
	 * collection time.
	 */
	private ArrayList vEjbMethodPerf = new ArrayList(); // List of EJB methods
	private ObjectName jettyservice = null;
	/**
	 * Stays null unless a Jetty web container was detected at start.
	 */
	private Properties jettyprops = null;

	@Override
	public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
		this.server = server;
		return name;
	}

	@Override
	public void postRegister(Boolean registrationDone) {
		if (registrationDone) {
		}
	}

	@Override
	public void preDeregister() throws Exception {
	}

	@Override
	public void postDeregister() {
		server = null;
	}

	@Override
	public void startService() throws Exception {
		initialiseServerDetails();
		initialiseApplicationDetails();
	}

	@Override
	public void stopService() {
	}

	private ObjectName webServiceName = null;

	@Override
	public ObjectName getWebServiceName() {
		return webServiceName;
	}

	@Override
	public void setWebServiceName(ObjectName webServiceName) {
		this.webServiceName = webServiceName;
	}

	@Override
	public String getAgentVersion() {
		return agentversion;
	}

	@Override
	public ArrayList getApplicationDetails(Properties conf) throws Exception {
		return vApplications;
	}

	@Override
	public ArrayList getWebModuleDetails(Properties conf) {
		try {
			// Rebuilds every shared list. Because each list is replaced before it is filled, a
			// failure partway through leaves a partially filled list, and that list is still
			// returned.
			initialiseApplicationDetails();
		}
		catch (Exception e) {

		}
		return vWebApplications;
	}

	@Override
	public ArrayList getEJBModuleDetails(Properties conf) {
		return vEJBApplications;
	}

	@Override
	public ArrayList getJDBCDetails(Properties conf) {
		String collectionTime = conf.getProperty("collectionTime");
		// The param value must be a Properties of id to ObjectName string; without it the method
		// throws.
		Properties objectNames = (Properties) conf.get("param");
		Enumeration enumer = objectNames.keys();
		ArrayList jdbc = new ArrayList();

		while (enumer.hasMoreElements()) {
			JDBCDetails jdbcdetail = new JDBCDetails();
			Properties props = new Properties();
			try {
				String jdbcid = (String) enumer.nextElement();
				String objectname = (String) objectNames.get(jdbcid);

				ObjectName oname = new ObjectName(objectname);
				String datasourcename = oname.getKeyProperty("name");
				Integer ConnectionCount = (Integer) getAttribute(oname, "ConnectionCount", true);
				// -1 is reported when the pool does not expose this attribute.
				Long maxConnectionsInUseCount = new Long(-1);
				try {
					maxConnectionsInUseCount = (Long) getAttribute(oname, "MaxConnectionsInUseCount", true);
				}
				catch (AttributeNotFoundException a) {
				}

				Integer maxSize = (Integer) getAttribute(oname, "MaxSize", true);
				Integer minSize = (Integer) getAttribute(oname, "MinSize", true);
				Number InUseConnectionCount = new Integer(-1);
				try {
					// The three-argument getAttribute also retries the name with its first letter
					// lowercased before it gives up.
					InUseConnectionCount = (Number) getAttribute(oname, "InUseConnectionCount", true);
				}
				catch (AttributeNotFoundException ae) {
					try {
						// The fallback derives in-use connections as MaxSize minus
						// AvailableConnectionCount. For example, MaxSize 20 with 15 available
						// gives 5. If this read fails too, the value stays at -1.
						Long availableconnectioncount = (Long) getAttribute(oname, "AvailableConnectionCount");
						InUseConnectionCount = new Long(maxSize.intValue() - availableconnectioncount.longValue());
					}
					catch (Exception e) {

					}
				}
				Integer ConnectionCreatedCount = (Integer) getAttribute(oname, "ConnectionCreatedCount", true);
				Integer ConnectionDestroyedCount = (Integer) getAttribute(oname, "ConnectionDestroyedCount", true);
				Long IdleTimeoutMinutes = (Long) getAttribute(oname, "IdleTimeoutMinutes", true);

				// The same id is stored under both "ID" and "id".
				props.setProperty("ID", jdbcid);
				props.setProperty("id", jdbcid);
				props.setProperty("name", datasourcename);
				props.setProperty("ConnectionCount", ConnectionCount.toString());
				props.setProperty("MaxConnectionsInUseCount", maxConnectionsInUseCount.toString());
				props.setProperty("MaxSize", maxSize.toString());
				props.setProperty("MinSize", minSize.toString());
				props.setProperty("InUseConnectionCount", InUseConnectionCount.toString());
				props.setProperty("ConnectionCreatedCount", ConnectionCreatedCount.toString());
				props.setProperty("ConnectionDestroyedCount", ConnectionDestroyedCount.toString());
				props.setProperty("IdleTimeoutMinutes", IdleTimeoutMinutes.toString());
				props.setProperty("collectionTime", collectionTime);
				jdbcdetail.setProperties(props);

				jdbc.add(jdbcdetail);
			}
			catch (Exception e) {
			}
		}
		return jdbc;
	}

	@Override
	public ArrayList getConnectionPoolStats() {
		try {
			ArrayList rows = new ArrayList();
			// ManagedConnectionPool
			ObjectName contextPattern = new ObjectName("jboss.jca:service=LocalTxCM,*");
			// Index 0 uses the LocalTxCM pattern set before the loop; 1 switches to XATxCM, 2 to
			// NoTxCM and 3 to TxCM.
			for (int i = 0; i < 4; i++) {
				if (i == 1) {
					contextPattern = new ObjectName("jboss.jca:service=XATxCM,*");
				}
				else if (i == 2) {
					contextPattern = new ObjectName("jboss.jca:service=NoTxCM,*");
				}
				else if (i == 3) {
					contextPattern = new ObjectName("jboss.jca:service=TxCM,*");
				}
				Set set = server.queryMBeans(contextPattern, null);
				Iterator iterator = set.iterator();
				while (iterator.hasNext()) {
					ObjectInstance oinstance = (ObjectInstance) iterator.next();
					ObjectName objectName = oinstance.getObjectName();
					String classname = oinstance.getClassName();
					Properties props = new Properties();
					props.setProperty("JndiName", (String) server.getAttribute(objectName, "JndiName"));
					// Takes two hops: from the manager to its ManagedConnectionPool ObjectName,
					// then to that pool's ManagedConnectionFactoryName.
					ObjectName managedConnectionPool = (ObjectName) server.getAttribute(objectName, "ManagedConnectionPool");
					ObjectName managedConnectionfactory = (ObjectName) server.getAttribute(managedConnectionPool, "ManagedConnectionFactoryName");

					try {
						Object factoryProps = server.getAttribute(managedConnectionfactory, "ManagedConnectionFactoryProperties");
						if (factoryProps != null) {
							// A value that is not a DOM Element throws ClassCastException here.
							// The catch below absorbs it, so the row is still added, just without
							// connectionprops.
							Element ele = (Element) factoryProps;
							props.setProperty("connectionprops", ele.toString());
						}
					}
					catch (Exception exp) {

					}
					props.setProperty("connectionpool", managedConnectionPool.toString());
					rows.add(props);
				}
			}

			return rows;

		}
		catch (Exception e) {
			return null;
		}
	}

	@Override
	public ArrayList getServletDetails(Properties config) {

		String collectionTime = config.getProperty("collectionTime");
		long currentTime = System.currentTimeMillis();

		Properties objectNames = (Properties) config.get("param");
		Enumeration enumer = objectNames.keys();
		ArrayList waservlets = new ArrayList();

		while (enumer.hasMoreElements()) {

			try {
				String serlvetid = (String) enumer.nextElement();
				String objectname = (String) objectNames.get(serlvetid);
				String webmodule = "";
				ObjectName obj = new ObjectName(objectname);
				try {
					// For jboss.management.local names, a WebModule key such as "shop.war" gives
					// "/shop", taken from the first dot-separated token.
					if (obj.getDomain().equals("jboss.management.local")) {
						webmodule = obj.getKeyProperty("WebModule");
						StringTokenizer tokens = new StringTokenizer(webmodule, ".");
						webmodule = "/" + tokens.nextToken();

					}
					else if (obj.getDomain().equals("jboss.web")) {
						String warname = obj.getKeyProperty("WebModule");
						// For jboss.web names, a WebModule key such as "//localhost/shop" gives
						// "/shop", taken from the last slash onward. Any failure leaves webmodule
						// as "".
						webmodule = warname.substring(warname.lastIndexOf("/"));

					}
				}
				catch (Exception e) {

				}

				Object[] servlets = { obj };
				waservlets.addAll(getServletDetails(serlvetid, collectionTime, servlets, webmodule));
			}
			catch (Exception ie) {

			}
		}

		return waservlets;
	}

	@Override
	public ArrayList getEJBDetails(Properties config) {
		return vEJBs;
	}

	/**
	 * Builds one EJBDetails container row per param entry. An entry whose ObjectName can't be
	 * parsed is printed and skipped.
	 */
	private ArrayList getEJBContainerDetails(Properties config) {
		String collectionTime = config.getProperty("collectionTime");
		long currentTime = System.currentTimeMillis();

		Properties objectNames = (Properties) config.get("param");
		Enumeration enumer = objectNames.keys();
		ArrayList ejbs = new ArrayList();

		while (enumer.hasMoreElements()) {

			try {
				String ejbid = (String) enumer.nextElement();
				String objectname = (String) objectNames.get(ejbid);
				ejbs.add(getEJBContainerDetails(ejbid, collectionTime, new ObjectName(objectname)));
			}
			catch (InstanceNotFoundException exc) {

			}
			catch (Exception ie) {

				System.out.println(ie.getMessage());
			}
		}

		return ejbs;
	}

	@Override
	public ArrayList getEJBMethodDetails(Properties config) {

		String collectionTime = config.getProperty("collectionTime");
		long currentTime = System.currentTimeMillis();

		Properties objectNames = (Properties) config.get("param");
		Enumeration enumer = objectNames.keys();
		ArrayList ejbs = new ArrayList();

		while (enumer.hasMoreElements()) {

			try {
				String ejbid = (String) enumer.nextElement();
				String objectname = (String) objectNames.get(ejbid);
				// getEJBDetails returns null when it fails. addAll then throws, and the catch
				// below skips that entry.
				ejbs.addAll(getEJBDetails(ejbid, collectionTime, new ObjectName(objectname)));
			}
			catch (Exception ie) {

			}
		}
		ejbs.addAll(getEJBContainerDetails(config));

		return ejbs;
	}

	/**
	 * Holds the values read when Jetty was detected at start; it is null when no Jetty web
	 * container was found.
	 */
	public Properties getJettyServerDetails() {
		return jettyprops;

	}

	@Override
	public ApplnData getServerDetails(Properties conf) {
		ApplnData data = new ServerDetails();

		try {
			serverprops.setProperty("collectionTime", conf.getProperty("collectionTime"));
			serverprops.setProperty("resourceName", conf.getProperty("resourceName"));
			serverprops.setProperty("componentName", "ServerDetails");
			data.setProperties((Properties) serverprops.clone());
		}
		catch (Exception ee) {
			ee.printStackTrace();
		}
		return data;
	}

	@Override
	public Properties getServerDetails() {
		return serverprops;
	}

	@Override
	public ArrayList getApplicationDetails() {
		try {
			initialiseApplicationDetails();
		}
		catch (Exception ee) {

		}

		return vApplications;
	}

	@Override
	public ArrayList getWebServerStats(Properties config) {
		// The parsed value is not used later; rows copy the raw string instead. A non-numeric
		// value throws NumberFormatException out of the method.
		long collectionTime = Long.parseLong(config.getProperty("collectionTime"));
		long currentTime = System.currentTimeMillis();

		Properties objectNames = (Properties) config.get("param");
		Enumeration enumer = objectNames.keys();

		try {

			// Removes param entries whose "name" key is not in webappsList, that is, modules
			// absent at the last initialisation. This mutates the caller's param Properties, which
			// is then put back into config.
			while (enumer.hasMoreElements()) {
				String id = (String) enumer.nextElement();
				ObjectName oname = new ObjectName(objectNames.getProperty(id));
				String warname = oname.getKeyProperty("name");
				if (!webappsList.contains(warname)) {
					objectNames.remove(id);
				}
			}
			config.put("param", objectNames);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		enumer = objectNames.keys();

		ArrayList vwebAppStats = new ArrayList();
		try {
			Hashtable contexts = new Hashtable(objectNames.size());
			while (enumer.hasMoreElements()) {

				String id = (String) enumer.nextElement();
				ObjectName oname = new ObjectName(objectNames.getProperty(id));
				String warname = oname.getKeyProperty("name");

				// The context root is the first dot-separated token with a slash added, so
				// "shop.war" gives "/shop". It stands only until a matching Manager path replaces
				// it below.
				StringTokenizer tokens = new StringTokenizer(warname, ".");
				String contextroot = "/" + tokens.nextToken();

				// to get number of servlets
				String servletCounts = "0";

				contexts.put(contextroot, id);

				Properties webappStats = new Properties();
				webappStats.setProperty("collectionTime", config.getProperty("collectionTime"));
				webappStats.setProperty("webAppId", id);

				webappStats.setProperty("contextPath", contextroot);
				webappStats.setProperty("webApp", warname);

				ObjectName[] servletMBeans = null;
				try {
					// Servlets listed by the JSR-77 module MBean. If this read fails,
					// servletMBeans stays null.
					servletMBeans = (ObjectName[]) getAttribute(oname, "Servlets", true);
				}
				catch (Exception e) {
				// be silent
				}

				try {
					ObjectName contextPattern = new ObjectName("jboss.web:j2eeType=WebModule,*");
					// Matches jboss.web WebModule MBeans whose docBase contains the war name,
					// using the wildcard pattern "*shop.war*". The indexOf test below repeats the
					// check for each result.
					QueryExp qExp = Query.match(Query.attr("docBase"), Query.value("*" + warname + "*"));
					Set set = server.queryMBeans(contextPattern, qExp);
					Iterator iterator = set.iterator();
					while (iterator.hasNext()) {
						ObjectInstance oinstance = (ObjectInstance) iterator.next();
						ObjectName objectName = oinstance.getObjectName();
						String docBase = getAttribute(objectName, "docBase") + "";

						if (docBase.indexOf(warname) != -1) {
							try {
								String contextPath = objectName.getKeyProperty("name");

								// A name key such as "//localhost/shop" gives "/shop". That path
								// then locates the session Manager MBean on host localhost.
								contextPath = contextPath.substring(contextPath.lastIndexOf("/"));

								ObjectName webcontextPattern = new ObjectName("jboss.web:host=localhost,type=Manager,path=" + contextPath);

								webappStats.setProperty("contextPath", webcontextPattern.getKeyProperty("path"));

								webappStats.setProperty("sessionCounter", String.valueOf(getAttribute(webcontextPattern, "sessionCounter")));
								webappStats.setProperty("activeSessions", String.valueOf(getAttribute(webcontextPattern, "activeSessions")));
								webappStats.setProperty("maxActive", String.valueOf(getAttribute(webcontextPattern, "maxActive")));
								webappStats.setProperty("expiredSessions", String.valueOf(getAttribute(webcontextPattern, "expiredSessions")));
								webappStats.setProperty("rejectedSessions", String.valueOf(getAttribute(webcontextPattern, "rejectedSessions")));
								webappStats.setProperty("duplicates", String.valueOf(getAttribute(webcontextPattern, "duplicates")));
								webappStats.setProperty("sessionAverageAliveTime", String.valueOf(getAttribute(webcontextPattern, "sessionAverageAliveTime")));

							}
							catch (Exception e) {

							}

							// The jboss.web module's Servlets attribute is used only when the
							// first lookup returned an empty array; a null from a failed lookup is
							// left as it is.
							if (servletMBeans != null && servletMBeans.length == 0) {
								servletMBeans = (ObjectName[]) getAttribute(objectName, "Servlets", true);
							}
						}
					}
					// servlets_count becomes "0" whether the servlet list is null or empty.
					if (servletMBeans != null && servletMBeans.length > 0) {
						servletCounts = servletMBeans.length + "";
					}
					else {
						servletCounts = "0";
					}

					webappStats.setProperty("servlets_count", servletCounts);

					JBWebAppData webapp = new JBWebAppData();
					webapp.setProperties(webappStats);
					vwebAppStats.add(webapp);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		catch (Exception ee) {

		}

		try {

			// One row per connector request processor, named by its "name" key.
			ObjectName contextPattern = new ObjectName("jboss.web:type=GlobalRequestProcessor,*");
			QueryExp qExp = null;

			Set set = server.queryMBeans(contextPattern, qExp);
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				Properties webserverStats = new Properties();
				ObjectInstance oinstance = (ObjectInstance) iterator.next();
				ObjectName objectName = oinstance.getObjectName();
				String name = objectName.getKeyProperty("name");
				webserverStats.setProperty("NAME", name);

				String params[] = { "bytesSent", "bytesReceived", "processingTime", "errorCount", "maxTime", "requestCount" };

				// The JMX getAttributes call leaves out any attribute it cannot read instead of
				// throwing, so a row may lack some of these counters.
				AttributeList attributes = getAttributes(objectName, params);
				webserverStats.setProperty("collectionTime", config.getProperty("collectionTime"));
				updateProps(webserverStats, attributes);

				WebServerDetails webserver = new WebServerDetails();
				webserver.setProperties(webserverStats);
				vwebAppStats.add(webserver);
			}
		}
		catch (Exception e) { // ignore
		}

		try {
			// Each queue's Properties from getJMSStats is wrapped as a JMSDetails row.
			ArrayList jmsStats = getJMSStats(config);
			for (int i = 0; i < jmsStats.size(); i++) {

				Properties jmsqueueStats = (Properties) jmsStats.get(i);
				JMSDetails jmsdetails = new JMSDetails();
				jmsdetails.setProperties(jmsqueueStats);
				vwebAppStats.add(jmsdetails);
			}
			return vwebAppStats;

		}
		catch (Exception e) { // ignore
		}

		return vwebAppStats;
	}

	/**
	 * Tries three queue naming patterns in order and uses the first one that matches any MBean:
	 * jboss.messaging, then HornetQ, then jboss.mq. Each queue yields a Properties with fixed
	 * keys. A failure in the query itself returns whatever has been gathered so far.
	 */
	public ArrayList getJMSStats(Properties config) {
		ArrayList jmsStats = new ArrayList();

		try {
			ObjectName queueObjPattern = new ObjectName("jboss.messaging.destination:service=Queue,*");
			Set set = server.queryMBeans(queueObjPattern, null);

			if (set.size() == 0) {
				queueObjPattern = new ObjectName("org.hornetq:module=JMS,type=Queue,*");
				set = server.queryMBeans(queueObjPattern, null);
			}

			if (set.size() == 0) {
				queueObjPattern = new ObjectName("jboss.mq.destination:service=Queue,*");
				set = server.queryMBeans(queueObjPattern, null);
			}

			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				Properties jmsqueueStats = new Properties();
				ObjectInstance oinstance = (ObjectInstance) iterator.next();
				ObjectName objectName = oinstance.getObjectName();
				String qname = "";
				// These placeholders remain for any value not read. The first failure inside the
				// try below stops the remaining reads for that queue, so every later value keeps
				// its placeholder.
				String paused = "-";
				String consumerCount = "-1";
				String deliveringCount = "-1";
				String scheduledCount = "-1";
				String messageCount = "-1";
				String messagesAdded = "-1";
				qname = objectName.getKeyProperty("name");

				try {
					// The "name" key of the ObjectName is used only when the Name attribute can't
					// be read.
					qname = getAttribute(objectName, "Name") + "";
					try {
						messageCount = getAttribute(objectName, "MessageCount") + "";
					}
					catch (AttributeNotFoundException attex) {
						// When MessageCount is absent, the queue's MessageCounter object is read
						// and its getDepth method is invoked reflectively. Loading the class by
						// name means this file compiles without it.
						Class messageCounter = Class.forName("org.jboss.jms.server.messagecounter.MessageCounter");
						Object messagesStats = getAttribute(objectName, "MessageCounter");
						messageCount = messageCounter.getMethod("getDepth").invoke(messagesStats) + "";
					}

					try {
						messagesAdded = getAttribute(objectName, "MessagesAdded") + "";
					}
					catch (AttributeNotFoundException attex) {
						Class messageCounter = Class.forName("org.jboss.jms.server.messagecounter.MessageCounter");
						Object messagesStats = getAttribute(objectName, "MessageCounter");
						// Same fallback as above, but calling getCount for the total number of
						// messages added.
						messagesAdded = messageCounter.getMethod("getCount").invoke(messagesStats) + "";
					}

					try {
						consumerCount = getAttribute(objectName, "ConsumerCount") + "";
					}
					catch (AttributeNotFoundException attex) {
						// ReceiversCount and ScheduledMessageCount are the alternative attribute
						// names tried when the first names are absent.
						consumerCount = getAttribute(objectName, "ReceiversCount") + "";
					}

					try {
						scheduledCount = getAttribute(objectName, "ScheduledCount") + "";
					}
					catch (AttributeNotFoundException attex) {
						scheduledCount = getAttribute(objectName, "ScheduledMessageCount") + "";
					}

					deliveringCount = getAttribute(objectName, "DeliveringCount") + "";
					paused = getAttribute(objectName, "Paused") + "";
				}
				catch (Exception e) {
				}

				jmsqueueStats.setProperty("QUEUENAME", qname);
				jmsqueueStats.setProperty("MessageCount", messageCount);
				jmsqueueStats.setProperty("DeliveringCount", deliveringCount);
				jmsqueueStats.setProperty("ConsumerCount", consumerCount);
				jmsqueueStats.setProperty("MessagesAdded", messagesAdded);
				jmsqueueStats.setProperty("ScheduledCount", scheduledCount);
				jmsqueueStats.setProperty("Paused", paused);
				jmsStats.add(jmsqueueStats);
			}
			return jmsStats;

		}
		catch (Exception e) { // ignore
		}
		return jmsStats;
	}

	@Override
	public Properties getWebServerStatistics() {
		Properties webserverstats = new Properties();
		try {
			String params[] = { "connections", "connectionsOpen", "connectionsOpenMax", "connectionsDurationAve", "connectionsDurationMax",
					"connectionsRequestsAve", "connectionsRequestsMax", "errors", "requests", "requestsActive", "requestsActiveMax",
					"requestsDurationAve", "requestsDurationMax" };
			AttributeList attributes = getAttributes(jettyserverMBean, params);
			webserverstats = new Properties();
			updateProps(webserverstats, attributes);
		}
		catch (Exception ee) {
			return null;
		}
		return webserverstats;
	}

	@Override
	public ArrayList getJVMStats(Properties config) {
		try {
			long collectionTime = Long.parseLong(config.getProperty("collectionTime"));
			long currentTime = System.currentTimeMillis();

			Properties objectNames = (Properties) config.get("param");
			Enumeration enumer = objectNames.keys();
			String id = "";
			// The id is the first param key in Hashtable enumeration order, or "" when param is
			// empty.
			if (enumer.hasMoreElements()) {
				id = (String) enumer.nextElement();
			}
			WLSJVMData jvmdata = new WLSJVMData();
			Properties props = getJVMStats();

			long free = Runtime.getRuntime().freeMemory();
			long total = Runtime.getRuntime().totalMemory();
			long max = Runtime.getRuntime().maxMemory();

			long used = total - free;

			// Free heap counts uncommitted headroom as well: max minus used. For example, max 1024
			// MB, total 512 MB and free 200 MB give used 312 MB and HeapFreeCurrent 712 MB.
			long heapFreeCurrent = max - used;

			props.setProperty("HeapFreeCurrent", String.valueOf(heapFreeCurrent));
			props.setProperty("HeapSizeCurrent", String.valueOf(used));
			props.setProperty("id", String.valueOf(id));
			props.setProperty("HeapSizeMax", String.valueOf(max));
			props.setProperty("HeapSizeCommited", String.valueOf(total));

			jvmdata.setProperties(props);
			jvmdata.setCollectionTime(collectionTime);
			ArrayList list = new ArrayList();
			list.add(jvmdata);
			return list;
		}
		catch (Exception e) {
			return null;

		}
	}

	@Override
	public Properties getJVMStats() {
		Properties props = new Properties();
		try {
			ObjectName contextPattern = new ObjectName("*:j2eeType=JVM,*");
			Set set = server.queryMBeans(contextPattern, null);
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				ObjectInstance oinstance = (ObjectInstance) iterator.next();
				ObjectName objectName = oinstance.getObjectName();

				String classname = oinstance.getClassName();
				// Only MBeans of the JBoss JSR-77 JVM class are read. From them come UpTime, plus
				// HeapSize with _MIN and _MAX taken from the low and high water marks.
				if (classname.equals("org.jboss.management.j2ee.JVM")) {
					Stats stats = (Stats) getAttribute(objectName, "Stats", true);

					String properties[] = stats.getStatisticNames();
					for (int i = 0; i < properties.length; i++) {
						Statistic statistics = stats.getStatistic(properties[i]);
						String name = statistics.getName();

						if (statistics instanceof CountStatistic) {
							CountStatistic countstats = (CountStatistic) statistics;

							if (name.equals("UpTime")) {
								props.setProperty(name, String.valueOf(countstats.getCount()));
							}
						}
						else if (statistics instanceof BoundedRangeStatistic) {
							BoundedRangeStatistic countstats = (BoundedRangeStatistic) statistics;

							if (name.equals("HeapSize")) {
								props.setProperty(statistics.getName(), String.valueOf(countstats.getCurrent()));
								props.setProperty(statistics.getName() + "_MIN", String.valueOf(countstats.getLowWaterMark()));
								props.setProperty(statistics.getName() + "_MAX", String.valueOf(countstats.getHighWaterMark()));

							}
						}
					}
				}
			}

		}
		catch (Exception ee) {
			ee.printStackTrace();
		}

		try {
			ObjectName serverMBean = new ObjectName("jboss.system:type=Server");
			String[] params = { "Version", "VersionName" };

			AttributeList attributes = getAttributes(serverMBean, params);
			updateProps(props, attributes);

			// serverName
			ObjectName serverConfigMBean = new ObjectName("jboss.system:type=ServerConfig");
			String msServerName = getAttribute(serverConfigMBean, "ServerName") + "";
			props.put("ServerName", msServerName);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {

			ObjectName classLoadObj = new ObjectName("java.lang:type=ClassLoading");
			if (server.isRegistered(classLoadObj)) {
				props.setProperty("LoadedClassCount", String.valueOf(getAttribute(classLoadObj, "LoadedClassCount")));
				props.setProperty("UnloadedClassCount", String.valueOf(getAttribute(classLoadObj, "UnloadedClassCount")));
				props.setProperty("TotalLoadedClassCount", String.valueOf(getAttribute(classLoadObj, "TotalLoadedClassCount")));
			}

			ObjectName memoryObj = new ObjectName("java.lang:type=Memory");
			if (server.isRegistered(memoryObj)) {
				props.setProperty("ObjectPendingFinalizationCount", String.valueOf(getAttribute(memoryObj, "ObjectPendingFinalizationCount")));
				CompositeData nonheap = (CompositeData) getAttribute(memoryObj, "NonHeapMemoryUsage");

				long used = 0;
				long free = 0;
				long comm = 0;
				long max = 0;
				used = Long.valueOf(nonheap.get("used") + "");
				comm = Long.valueOf(nonheap.get("committed") + "");
				max = Long.valueOf(nonheap.get("max") + "");

				// Free non-heap is max minus used; for example, max 256 MB and used 80 MB give 176
				// MB. MemoryUsage reports max as -1 when it is undefined, and the subtraction is
				// then negative.
				free = max - used;

				props.setProperty("NonHeapSizeCurrent", String.valueOf(used));
				props.setProperty("NonHeapFreeCurrent", String.valueOf(free));
				props.setProperty("NonHeapSizeMax", String.valueOf(max));
				props.setProperty("NonHeapSizeCommited", String.valueOf(comm));
			}

			ObjectName threadObj = new ObjectName("java.lang:type=Threading");
			if (server.isRegistered(threadObj)) {
				props.setProperty("ThreadCount", String.valueOf(getAttribute(threadObj, "ThreadCount")));
				props.setProperty("DaemonThreadCount", String.valueOf(getAttribute(threadObj, "DaemonThreadCount")));
				props.setProperty("PeakThreadCount", String.valueOf(getAttribute(threadObj, "PeakThreadCount")));
				props.setProperty("TotalStartedThreadCount", String.valueOf(getAttribute(threadObj, "TotalStartedThreadCount")));
			}
			else {

				// Without the Threading MXBean, only ThreadCount is filled, from ServerInfo's
				// ActiveThreadCount.
				props.setProperty("ThreadCount", String.valueOf(getAttribute(new ObjectName("jboss.system:type=ServerInfo"), "ActiveThreadCount")));

			}

			ObjectName transactionObj = new ObjectName("jboss.jta:name=TransactionStatistics");
			// When the JTA statistics MBean is not registered, the JSR-77 TransactionManager
			// counts are used instead, and the method returns here with the keys gathered so far.
			if (!server.isRegistered(transactionObj)) {
				// fall back to the JSR-77 transaction manager statistics
				ObjectName contextPattern = new ObjectName("jboss.management.local:J2EEServer=Local,j2eeType=JTAResource,name=TransactionManager");
				Stats stats = (Stats) getAttribute(contextPattern, "stats");

				String statisticsarr[] = stats.getStatisticNames();

				for (int i = 0; i < statisticsarr.length; i++) {
					Statistic statistics = stats.getStatistic(statisticsarr[i]);
					if (statistics instanceof CountStatistic) {
						CountStatistic countstats = (CountStatistic) statistics;

						String statisticName = countstats.getName();
						if (statisticName.equals("ActiveCount") || statisticName.equals("CommitedCount") || statisticName.equals("RolledbackCount")) {
							props.setProperty(statisticName, String.valueOf(countstats.getCount()));
						}
					}
				}
				return props;
			}

			props.setProperty("CommitedCount", String.valueOf(getAttribute(transactionObj, "NumberOfCommittedTransactions")));
			props.setProperty("RolledbackCount", String.valueOf(getAttribute(transactionObj, "NumberOfResourceRollbacks")));
			props.setProperty("AbortedTransactions", String.valueOf(getAttribute(transactionObj, "NumberOfAbortedTransactions")));
			props.setProperty("NestedTransactions", String.valueOf(getAttribute(transactionObj, "NumberOfNestedTransactions")));
			// This overwrites the RolledbackCount set above, so the key ends up holding
			// application rollbacks. Resource rollbacks stay available under ResourceRollbacks.
			props.setProperty("RolledbackCount", String.valueOf(getAttribute(transactionObj, "NumberOfApplicationRollbacks")));
			props.setProperty("ResourceRollbacks", String.valueOf(getAttribute(transactionObj, "NumberOfResourceRollbacks")));
			props.setProperty("InflightTransactions", String.valueOf(getAttribute(transactionObj, "NumberOfInflightTransactions")));
			props.setProperty("ActiveCount", String.valueOf(getAttribute(transactionObj, "NumberOfTransactions")));
			props.setProperty("Heuristics", String.valueOf(getAttribute(transactionObj, "NumberOfHeuristics")));
			props.setProperty("TimedOutTransactions", String.valueOf(getAttribute(transactionObj, "NumberOfTimedOutTransactions")));
		}
		catch (Exception ee) {
			ee.printStackTrace();
		}

		return props;
	}

	/**
	 * Replaces every shared list, then takes the server list from the chosen domain MBean. Each
	 * deployed object is sorted by its j2eeType key into service or resource-adapter archives, web
	 * modules with their servlets, EJB modules with their EJBs, or J2EE applications. Objects of
	 * any other type are ignored.
	 */
	private void initialiseApplicationDetails() throws Exception {
		vApplications = new ArrayList();
		// List of service archives
		vServiceArchives = new ArrayList();
		vWebApplications = new ArrayList();
		vEJBApplications = new ArrayList();
		vEJBs = new ArrayList();
		vServlets = new ArrayList();
		vEjbMethodPerf = new ArrayList();
		webappsList = new ArrayList();
		ObjectName[] servers = null;
		try {
			// Reads Servers as ObjectName[]. If the attribute is absent, the lowercase "servers"
			// is read as String[] and converted.
			if(isJ2EEDomain){
				
				servers = (ObjectName[]) getAttribute(domainMBeanJ2EEDomain, "Servers");	
				
			}else{
			servers = (ObjectName[]) getAttribute(domainMBean, "Servers");
			}
		}
		catch (AttributeNotFoundException ex) {
			String objects[] = null;
			if(isJ2EEDomain){
				objects = (String[]) getAttribute(domainMBeanJ2EEDomain, "servers");
			}else{
				objects = (String[]) getAttribute(domainMBean, "servers");
			}
			servers = new ObjectName[objects.length];
			for (int i = 0; i < objects.length; i++) {
				servers[i] = new ObjectName(objects[i]);
			}
		}

		for (int i = 0; i < servers.length; i++) {
			ObjectName j2eeServer = servers[i];
			ObjectName deployedObjects[] = getDeployedApplications(j2eeServer);
			for (int j = 0; j < deployedObjects.length; j++) {
				Properties pComponent = new Properties();
				ObjectName deployedcomp = deployedObjects[j];
				String sJ2EEType = deployedcomp.getKeyProperty("j2eeType");
				String sJ2EEApplication = deployedcomp.getKeyProperty("J2EEApplication");

				String name = deployedcomp.getKeyProperty("name");
				pComponent.setProperty("NAME", deployedcomp.getKeyProperty("name"));
				pComponent.setProperty("ObjectName", deployedcomp.toString());
				if (sJ2EEType.equals("ServiceModule") || sJ2EEType.equals("ResourceAdapterModule")) {
					vServiceArchives.add(pComponent);
				}
				else if (sJ2EEType.equals("WebModule")) {
					webappsList.add(name);
					// A J2EEApplication key written as the literal text "null" is treated as
					// absent.
					if (sJ2EEApplication != null && !sJ2EEApplication.equals("null")) {
						pComponent.setProperty("J2EEApplication", sJ2EEApplication);
					}
					StringTokenizer tokens = new StringTokenizer(name, ".");
					// Unlike getWebServerStats, ContextRoot here carries no leading slash:
					// "shop.war" gives "shop".
					pComponent.setProperty("ContextRoot", tokens.nextToken());
					pComponent.setProperty("type", "WEBAPP");
					ObjectName[] servletMBeans = (ObjectName[]) getAttribute(deployedcomp, "Servlets", true);
					try {
						// When the module lists no servlets, the jboss.web WebModule whose docBase
						// contains the name supplies them. If several MBeans match, the last one
						// wins.
						if (servletMBeans.length == 0) {

							ObjectName contextPattern = new ObjectName("jboss.web:j2eeType=WebModule,*");
							QueryExp qExp = Query.match(Query.attr("docBase"), Query.value("*" + name + "*"));
							Set set = server.queryMBeans(contextPattern, qExp);
							Iterator iterator = set.iterator();
							while (iterator.hasNext()) {
								ObjectInstance oinstance = (ObjectInstance) iterator.next();
								ObjectName objectName = oinstance.getObjectName();
								String docBase = getAttribute(objectName, "docBase") + "";

								if (docBase.indexOf(name) != -1) {
									servletMBeans = (ObjectName[]) getAttribute(objectName, "Servlets", true);

								}

							}

						}
					}
					catch (Exception e) {

					}

					ArrayList wAservlets = new ArrayList(5);
					for (int kk = 0; servletMBeans != null && kk < servletMBeans.length; kk++) {
						Properties servletprops = new Properties();
						String servletname = servletMBeans[kk].getKeyProperty("name");
						servletprops.setProperty("Name", servletname);
						servletprops.setProperty("ObjectName", servletMBeans[kk].toString());
						wAservlets.add(servletprops);
					}
					// Stored with put rather than setProperty because the value is a List;
					// getProperty returns null for it.
					pComponent.put("servletdetails", wAservlets);

					updateServletDetails(servletMBeans);

					vWebApplications.add(pComponent);
				}

				else if (sJ2EEType.equals("EJBModule")) {

					if (sJ2EEApplication != null) {
						pComponent.setProperty("J2EEApplication", sJ2EEApplication);
					}

					ObjectName[] ejbs = (ObjectName[]) getAttribute(deployedcomp,"Ejbs",true);

					try {
						// For EJB3 jars that list no Ejbs, the EJB3 service MBeans of this jar are
						// queried and only those with a "name" key are kept. The array is sized to
						// the whole set and then trimmed, so three MBeans with two named gives
						// length 2.
						if (ejbs.length == 0) {

							ObjectName contextPattern = new ObjectName("jboss.j2ee:jar=" + name + ",service=EJB3,*");
							Set set = server.queryMBeans(contextPattern, null);
							ejbs = new ObjectName[set.size()];

							int e = 0;
							Iterator iterator = set.iterator();
							while (iterator.hasNext()) {
								ObjectInstance oinstance = (ObjectInstance) iterator.next();
								ObjectName objectName = oinstance.getObjectName();

								if (objectName.getKeyProperty("name") != null) {
									ejbs[e] = objectName;
									e++;
								}

							}
							ejbs = Arrays.copyOf(ejbs, e);

						}
					}
					catch (Exception e) {

					}

					pComponent.setProperty("EJBCount", String.valueOf(ejbs.length));
					// Adds this module's beans to vEJBs and their method timings to
					// vEjbMethodPerf.
					updateEJBDetails(ejbs);
					vEJBApplications.add(pComponent);
				}
				else if (sJ2EEType.equals("J2EEApplication")) {

					// Only NAME and ObjectName are set for application rows.
					ApplicationDetails applicationdetails = new ApplicationDetails();
					applicationdetails.setProperties(pComponent);

					vApplications.add(applicationdetails);
				}

			}
		}
	}

	/**
	 * Builds one EJBDetails container row. EJB3 beans take their name and jar from ObjectName keys
	 * and their type from the MBean class name; other beans use their keys and JSR-77 Stats. Any
	 * failure is swallowed, so the row may lack keys, resourceid among them. Only an unparsable
	 * collection time throws.
	 */
	private ApplnData getEJBContainerDetails(String ejbid, String collectiontime, ObjectName ejb) throws Exception {
		Properties ejbProps = new Properties();
		// EJB
		try {
			if (ejb.getKeyProperty("service") != null && ejb.getKeyProperty("service").equals("EJB3")) {
				ObjectInstance oinstance = server.getObjectInstance(ejb);
				String javaClass = oinstance.getClassName().toLowerCase();
				ejbProps.setProperty("ObjectName", ejb.toString());
				String EJBName = ejb.getKeyProperty("name");
				String jarName = ejb.getKeyProperty("jar");
				ejbProps.setProperty("J2EEApplication", jarName);
				ejbProps.setProperty("NAME", EJBName);
				ejbProps.setProperty("EJBModule", jarName);
				// The lowercased class name is tested for "stateless", "stateful", "message" and
				// "entity" in that order; a class name containing "Stateful" gives
				// StatefulSessionBean. With no match, EJBType stays unset.
				if (javaClass.indexOf("stateless") != -1) {
					ejbProps.setProperty("EJBType", "StatelessSessionBean");
				}
				else if (javaClass.indexOf("stateful") != -1) {
					ejbProps.setProperty("EJBType", "StatefulSessionBean");
				}
				else if (javaClass.indexOf("message") != -1) {
					ejbProps.setProperty("EJBType", "MessageDrivenBean");
				}
				else if (javaClass.indexOf("entity") != -1) {
					ejbProps.setProperty("EJBType", "EntityBean");
				}
				Stats dummy = null;
				// A null Stats works here because updateEJBStats reads EJB3 counts straight from
				// MBean attributes.
				updateEJBStats(ejbProps, dummy, ejb);
			}
			else {
				ejbProps.setProperty("ObjectName", ejb.toString());

				String sJ2EEApplication = ejb.getKeyProperty("J2EEApplication");
				if (sJ2EEApplication != null && !sJ2EEApplication.equals("null")) {
					ejbProps.setProperty("J2EEApplication", sJ2EEApplication);
				}

				String EJBType = ejb.getKeyProperty("j2eeType");
				ejbProps.setProperty("EJBType", EJBType);

				String EJBName = ejb.getKeyProperty("name");
				ejbProps.setProperty("NAME", EJBName);

				String EJBModule = ejb.getKeyProperty("EJBModule");
				ejbProps.setProperty("EJBModule", EJBModule);

				Stats ejbstat = (Stats) getAttribute(ejb, "Stats", true);
				updateEJBStats(ejbProps, ejbstat, ejb);

			}
			// Set last, so it is present only if every step above succeeded.
			ejbProps.setProperty("resourceid", ejbid);
		}
		catch (Exception e) {

		}
		EJBDetails ejbdetail = new EJBDetails();
		ejbdetail.setProperties(ejbProps);
		ejbdetail.setCollectionTime(Long.parseLong(collectiontime));
		return ejbdetail;
	}

	/**
	 * Picks the statistics source by the "service" key. Java picks the overload at compile time:
	 * invokeStats is declared Object, so it goes to the reflective overload, and ejbstat is
	 * declared Stats, so it goes to the JSR-77 one. Any failure returns null.
	 */
	private List getEJBDetails(String ejbid, String collectiontime, ObjectName ejb) throws Exception {
		try {
			if (ejb.getKeyProperty("service") != null && ejb.getKeyProperty("service").equals("EJB3")) {
				Object invokeStats = getAttribute(ejb, "InvokeStats", true);
				return getEJBMethodStats(ejbid, collectiontime, invokeStats);
			}
			else {
				Stats ejbstat = (Stats) getAttribute(ejb, "Stats", true);
				return getEJBMethodStats(ejbid, collectiontime, ejbstat);
			}
		}
		catch (Exception e) {

		}
		return null;
	}

	/**
	 * Makes one EJBMethodDetails per TimeStatistic, stamped with the collection time; other
	 * statistic types are skipped. Min and max times are stored under the MinExecCount and
	 * MaxExecCount keys.
	 */
	private ArrayList getEJBMethodStats(String ejbName, String collectiontime, Stats stats) {

		String properties[] = stats.getStatisticNames();

		ArrayList vEjbMethodPerf = new ArrayList();

		for (int i = 0; i < properties.length; i++) {
			Statistic statistics = stats.getStatistic(properties[i]);
			Properties props = new Properties();
			props.setProperty("EJBName", ejbName);

			String methodname = statistics.getName();
			props.setProperty("METHODNAME", methodname);
			if (statistics instanceof TimeStatistic) {
				TimeStatistic timestats = (TimeStatistic) statistics;
				props.setProperty("ExecCount", String.valueOf(timestats.getCount()));
				props.setProperty("MinExecCount", String.valueOf(timestats.getMinTime()));
				props.setProperty("MaxExecCount", String.valueOf(timestats.getMaxTime()));
				props.setProperty("TotalTime", String.valueOf(timestats.getTotalTime()));
				EJBMethodDetails method = new EJBMethodDetails();
				method.setProperties(props);
				method.setCollectionTime(Long.parseLong(collectiontime));

				vEjbMethodPerf.add(method);

			}
		}

		return vEjbMethodPerf;
	}

	/**
	 * Reads the EJB3 per-method timing map reflectively. A method entry whose getters fail is
	 * skipped on its own. If the classes can't be loaded or getStats fails, an empty list is
	 * returned.
	 */
	private ArrayList getEJBMethodStats(String ejbName, String collectiontime, Object invokeStats) {
		ArrayList vEjbMethodPerf = new ArrayList();
		Map ejbMethodStats = new HashMap();
		try {
			Class invocationStatistics = Class.forName("org.jboss.ejb3.statistics.InvocationStatistics");
			Class timeStatistics = Class.forName("org.jboss.ejb3.statistics.InvocationStatistics$TimeStatistic");
			ejbMethodStats = (Map) invocationStatistics.getMethod("getStats").invoke(invokeStats);
			Set set = ejbMethodStats.keySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				try {
					String methodName = iterator.next() + "";
					Object timestats = ejbMethodStats.get(methodName);
					Properties props = new Properties();
					props.setProperty("EJBName", ejbName);
					props.setProperty("METHODNAME", methodName);
					props.setProperty("ExecCount", String.valueOf(timeStatistics.getMethod("getCount").invoke(timestats)));
					props.setProperty("MinExecCount", String.valueOf(timeStatistics.getMethod("getMinTime").invoke(timestats)));
					props.setProperty("MaxExecCount", String.valueOf(timeStatistics.getMethod("getMaxTime").invoke(timestats)));
					props.setProperty("TotalTime", String.valueOf(timeStatistics.getMethod("getTotalTime").invoke(timestats)));
					EJBMethodDetails method = new EJBMethodDetails();
					method.setProperties(props);
					method.setCollectionTime(Long.parseLong(collectiontime));

					vEjbMethodPerf.add(method);
				}
				catch (Exception e) {

				}
			}
			return vEjbMethodPerf;
		}
		catch (Exception e) {
		}
		return vEjbMethodPerf;
	}

	/**
	 * Uses the same classification as getEJBContainerDetails, but stores the raw Properties in
	 * vEJBs and appends method timings to vEjbMethodPerf. An exception skips that bean's vEJBs
	 * entry, while method rows added before the exception stay.
	 */
	private void updateEJBDetails(ObjectName[] ejbs) throws Exception {

		for (int j = 0; j < ejbs.length; j++) {
			try {
				ObjectName ejb = ejbs[j];

				Properties ejbProps = new Properties();
				if (ejb.getKeyProperty("service") != null && ejb.getKeyProperty("service").equals("EJB3")) {
					ObjectInstance oinstance = server.getObjectInstance(ejb);
					String javaClass = oinstance.getClassName().toLowerCase();
					ejbProps.setProperty("ObjectName", ejb.toString());
					String EJBName = ejb.getKeyProperty("name");
					// Here the jar key is optional: without it, both J2EEApplication and EJBModule
					// are left unset.
					if (ejb.getKeyProperty("jar") != null) {
						ejbProps.setProperty("J2EEApplication", ejb.getKeyProperty("jar"));
						ejbProps.setProperty("EJBModule", ejb.getKeyProperty("jar"));
					}
					ejbProps.setProperty("NAME", EJBName);

					if (javaClass.indexOf("stateless") != -1) {
						ejbProps.setProperty("EJBType", "StatelessSessionBean");
					}
					else if (javaClass.indexOf("stateful") != -1) {
						ejbProps.setProperty("EJBType", "StatefulSessionBean");
					}
					else if (javaClass.indexOf("message") != -1) {
						ejbProps.setProperty("EJBType", "MessageDrivenBean");
					}
					else if (javaClass.indexOf("entity") != -1) {
						ejbProps.setProperty("EJBType", "EntityBean");
					}
					Stats dummy = null;
					// InvokeStats is read before any row is added, so a bean whose statistics
					// can't be read adds nothing.
					Object invokeStats = getAttribute(ejb, "InvokeStats", true);
					updateEJBStats(ejbProps, dummy, ejb);
					updateEJBMethodStats(EJBName, invokeStats);
				}
				else {
					ejbProps.setProperty("ObjectName", ejb.toString());

					String sJ2EEApplication = ejb.getKeyProperty("J2EEApplication");
					if (sJ2EEApplication != null && !sJ2EEApplication.equals("null")) {
						ejbProps.setProperty("J2EEApplication", sJ2EEApplication);
					}

					String EJBType = ejb.getKeyProperty("j2eeType");
					ejbProps.setProperty("EJBType", EJBType);

					String EJBName = ejb.getKeyProperty("name");
					ejbProps.setProperty("NAME", EJBName);

					String EJBModule = ejb.getKeyProperty("EJBModule");
					ejbProps.setProperty("EJBModule", EJBModule);

					Stats ejbstat = (Stats) getAttribute(ejb, "Stats", true);
					updateEJBStats(ejbProps, ejbstat, ejb);
					updateEJBMethodStats(EJBName, ejbstat);
				}

				// EJBDetails
				vEJBs.add(ejbProps);
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * The JSR-77 variant. It appends to the shared vEjbMethodPerf and leaves the collection time
	 * unset.
	 */
	private void updateEJBMethodStats(String ejbName, Stats stats) {

		String properties[] = stats.getStatisticNames();
		for (int i = 0; i < properties.length; i++) {

			Statistic statistics = stats.getStatistic(properties[i]);
			Properties props = new Properties();
			props.setProperty("EJBName", ejbName);

			String methodname = statistics.getName();
			props.setProperty("METHODNAME", methodname);
			if (statistics instanceof TimeStatistic) {
				TimeStatistic timestats = (TimeStatistic) statistics;
				props.setProperty("ExecCount", String.valueOf(timestats.getCount()));
				props.setProperty("MinExecCount", String.valueOf(timestats.getMinTime()));
				props.setProperty("MaxExecCount", String.valueOf(timestats.getMaxTime()));
				props.setProperty("TotalTime", String.valueOf(timestats.getTotalTime()));
				EJBMethodDetails method = new EJBMethodDetails();
				method.setProperties(props);

				vEjbMethodPerf.add(method);
			}
		}

	}

	/**
	 * The reflective EJB3 variant. It appends to the shared list and skips any method entry whose
	 * getters fail.
	 */
	private void updateEJBMethodStats(String ejbName, Object invokeStats) {
		Map ejbMethodStats = new HashMap();
		try {
			Class invocationStatistics = Class.forName("org.jboss.ejb3.statistics.InvocationStatistics");
			Class timeStatistics = Class.forName("org.jboss.ejb3.statistics.InvocationStatistics$TimeStatistic");
			ejbMethodStats = (Map) invocationStatistics.getMethod("getStats").invoke(invokeStats);
			Set set = ejbMethodStats.keySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				try {
					String methodName = iterator.next() + "";
					Object timestats = ejbMethodStats.get(methodName);
					Properties props = new Properties();
					props.setProperty("EJBName", ejbName);
					props.setProperty("METHODNAME", methodName);
					props.setProperty("ExecCount", String.valueOf(timeStatistics.getMethod("getCount").invoke(timestats)));
					props.setProperty("MinExecCount", String.valueOf(timeStatistics.getMethod("getMinTime").invoke(timestats)));
					props.setProperty("MaxExecCount", String.valueOf(timeStatistics.getMethod("getMaxTime").invoke(timestats)));
					props.setProperty("TotalTime", String.valueOf(timeStatistics.getMethod("getTotalTime").invoke(timestats)));
					EJBMethodDetails method = new EJBMethodDetails();
					method.setProperties(props);
					vEjbMethodPerf.add(method);
				}
				catch (Exception e) {

				}
			}
			return;
		}
		catch (Exception e) {
		}
	}

	/**
	 * Appends one ServletDetails to the shared vServlets for each servlet, taking its name and
	 * WebModule keys from the ObjectName.
	 */
	private void updateServletDetails(ObjectName[] servlets) {
		for (int j = 0; j < servlets.length; j++) {
			ObjectName servlet = servlets[j];

			Properties pServlet = new Properties();

			pServlet.setProperty("ServletName", servlet.getKeyProperty("name"));
			pServlet.setProperty("WebApplication", servlet.getKeyProperty("WebModule"));
			ServletDetails servletdetail = new ServletDetails();
			servletdetail.setProperties(pServlet);
			vServlets.add(servletdetail);
		}
	}

	/**
	 * Every counter starts at "0". jboss.management.local servlets are read from JSR-77 Stats only
	 * when StatisticsProvider is true. jboss.web servlets use requestCount, processingTime,
	 * maxTime and minTime, and their average stays "0". A read failure keeps the defaults, but an
	 * unparsable collection time throws.
	 */
	public ArrayList getServletDetails(String webappid, String collectionTime, Object[] servlets, String webmodule) throws Exception {
		ArrayList vServlets = new ArrayList();
		for (int j = 0; j < servlets.length; j++) {
			ObjectName servlet = (ObjectName) servlets[j];

			// Updating the servlet details
			Properties pServlet = new Properties();
			pServlet.setProperty("id", webappid);
			pServlet.setProperty("ServletName", servlet.getKeyProperty("name"));
			pServlet.setProperty("URL", webmodule);
			pServlet.setProperty("collectionTime", collectionTime);
			pServlet.setProperty("InvocationTotalCount", "0");
			pServlet.setProperty("ExecutionTimeTotal", "0");
			pServlet.setProperty("ExecutionTimeHigh", "0");
			pServlet.setProperty("ExecutionTimeLow", "0");
			pServlet.setProperty("ExecutionTimeAverage", "0");
			try {
				if (servlet.getDomain().equals("jboss.management.local")) {
					Boolean statsprovider = (Boolean) getAttribute(servlet, "StatisticsProvider", true);

					if (statsprovider.booleanValue()) {
						Stats stats = (Stats) getAttribute(servlet, "Stats", true);
						updateServletStats(pServlet, stats);
					}
				}
				else if (servlet.getDomain().equals("jboss.web")) {

					pServlet.setProperty("InvocationTotalCount", String.valueOf(getAttribute(servlet, "requestCount")));
					pServlet.setProperty("ExecutionTimeTotal", String.valueOf(getAttribute(servlet, "processingTime")));
					pServlet.setProperty("ExecutionTimeHigh", String.valueOf(getAttribute(servlet, "maxTime")));
					pServlet.setProperty("ExecutionTimeLow", String.valueOf(getAttribute(servlet, "minTime")));
					pServlet.setProperty("ExecutionTimeAverage", "0");

				}
			}
			catch (Exception exc) {

			}
			ApplnData resultObject = new WLSServletData();
			resultObject.setCollectionTime(Long.parseLong(collectionTime));
			resultObject.setProperties(pServlet);
			vServlets.add(resultObject);
		}
		return vServlets;
	}

	/**
	 * Reads DeployedObjects as ObjectName[]. If the attribute is absent, the lowercase
	 * "deployedObjects" is read as String[] and converted.
	 */
	private ObjectName[] getDeployedApplications(ObjectName serverMBean) throws Exception {
		ObjectName[] deployedObjects = null;
		try {
			deployedObjects = (ObjectName[]) getAttribute(serverMBean, "DeployedObjects");
		}
		catch (AttributeNotFoundException ex) {
			String[] objects = (String[]) getAttribute(serverMBean, "deployedObjects");
			deployedObjects = new ObjectName[objects.length];
			for (int i = 0; i < objects.length; i++) {
				deployedObjects[i] = new ObjectName(objects[i]);
			}
		}
		return deployedObjects;
	}

	// Private methods
	private void initialiseServerDetails() {
		long currentTime = System.currentTimeMillis();
		String msServerName = System.getProperty("jboss.server.name");
		try {
			if (msServerName == null || msServerName.length() < 1) {
				ObjectName serverConfigMBean = new ObjectName("jboss.system:type=ServerConfig");
				msServerName = getAttribute(serverConfigMBean, "ServerName") + "";
			}
		}
		catch (Exception e) {
		}

		serverprops.put("ServerName", msServerName);

		String temp = System.getProperty("user.timezone");
		temp = System.getProperty("user.country");

		try {
			ObjectName domainpattern = new ObjectName("*:j2eeType=J2EEDomain,*");
			Set set = server.queryMBeans(domainpattern, null);
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				ObjectInstance oinstance = (ObjectInstance) iterator.next();
				String className = oinstance.getClassName();
				System.out.println("classname is " + className);
				// The Servers and servers probes only print a message when both are missing;
				// domainMBean is set regardless.
				if (className.equals("org.jboss.management.j2ee.LocalJBossServerDomain")) {
					try {
						getAttribute(oinstance.getObjectName(), "Servers");
					}
					catch (AttributeNotFoundException ex) {
						try {
							getAttribute(oinstance.getObjectName(), "servers");
						}
						catch (AttributeNotFoundException exp) {
							System.out.println("The attribute : servers is not found in " + oinstance.getObjectName());
						}
					}

					domainMBean = oinstance.getObjectName();
				}
				else if (className.equals("org.jboss.management.j2ee.deployers.LocalJBossServerDomain")) {
					domainMBean = oinstance.getObjectName();
				}
				
				else if (className.equals("org.jboss.management.j2ee.J2EEDomain")) {
					// A J2EEDomain counts only if it answers to "servers" or "Servers". If several
					// domain MBeans match, the last one iterated wins.
					try {
						getAttribute(oinstance.getObjectName(), "servers");
						domainMBeanJ2EEDomain = oinstance.getObjectName();
						isJ2EEDomain = true;
					}
					catch (AttributeNotFoundException ex) {
						try {
							getAttribute(oinstance.getObjectName(), "Servers");
							domainMBeanJ2EEDomain = oinstance.getObjectName();
							isJ2EEDomain = true;
						}
						catch (AttributeNotFoundException exp) {
							System.out.println("The attribute : servers is not found in " + oinstance.getObjectName());
						}
					}

				}
			}
			Properties props = new Properties();

			String domainName = null;
			// If no domain MBean matched, this throws and the outer catch skips every remaining
			// step.
			if (isJ2EEDomain) {
				domainName = domainMBeanJ2EEDomain.getKeyProperty("name");
			}else{
				domainName = domainMBean.getKeyProperty("name");
			}
			serverprops.setProperty("DOMAINNAME", domainName);
			// Add additional Attributes
			String params[] = { "FreeMemory", "MaxMemory", "TotalMemory", "ActiveThreadCount", "JavaVMVersion", "JavaVMName", "HostAddress",
					"JavaVersion", "OSName", "OSVersion", "OSArch", "AvailableProcessors", "HostName" };

			AttributeList attributes = null;
			try {
				ObjectName serverconfig = new ObjectName("jboss.system:type=ServerInfo");

				attributes = getAttributes(serverconfig, params);
				updateProps(serverprops, attributes);
			}
			catch (Exception e) {
				System.out.println("Exception in getting serverdetails" + e.getMessage());
			}

			try {
				ObjectName namingMBean = (ObjectName) getAttribute(domainMBean, "JNDIService");
				String msNamingServicePort = getAttribute(namingMBean, "Port").toString();
				serverprops.setProperty("NAMINGSERVICEPORT", msNamingServicePort);
			}
			catch (Exception e) {
				System.out.println("Exception in getting naming serviceport" + e.getMessage());
			}
			// Defaults to the jboss.web WebServer name, which the domain's WARDeployer replaces
			// when that attribute exists. If the deployer is not registered, the type stays
			// "Tomcat".
			ObjectName wardeployer = new ObjectName("jboss.web:service=WebServer");

			try {// to find out whether the web container is Tomcat or Jetty
				wardeployer = (ObjectName) getAttribute(domainMBean, "WARDeployer");
			}
			catch (AttributeNotFoundException exp) {

			}

			try {
				String msWebServerType = "Tomcat";

				if (server.isRegistered(wardeployer)) {
					// A Jetty deployer also triggers the Jetty scan. Any other registered deployer
					// reports its own Name attribute as the type.
					if (server.isInstanceOf(wardeployer, "org.jboss.jetty.JettyServiceMBean")) {
						msWebServerType = "Jetty";

						initialiseJettyServerDetails();
					}
					else {
						msWebServerType = (String) getAttribute(wardeployer, "Name");
					}
				}
				serverprops.setProperty("WEBSERVERTYPE", msWebServerType);
			}
			catch (Exception e) {
				System.out.println("Error in getting webservertype" + e.getMessage());
			}

			// Server
			ObjectName serverMBean = new ObjectName("jboss.system:type=Server");

			params = new String[] { "BuildID", "BuildDate", "Version", "VersionName", "StartDate" };

			// updateProps stores Date values such as BuildDate and StartDate as epoch
			// milliseconds.
			attributes = getAttributes(serverMBean, params);
			updateProps(serverprops, attributes);
			params = new String[] { "BuildID", "BuildDate", "Version", "VersionName", "StartDate" };

			String country = System.getProperty("user.country");
			String time = System.getProperty("user.timezone");
			// TimeZone and Country are added only when the system properties are set.
			if (time != null) {
				serverprops.put("TimeZone", time);
			}
			if (country != null) {
				serverprops.put("Country", country);
			}
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	/**
	 * Scans jboss.web MBeans for the first JettyMBean, records its name and reads version, started
	 * and statsOn. jettyprops is replaced on every iteration, so without a match it ends as the
	 * empty Properties from the last MBean scanned, or stays null when none exist.
	 */
	private void initialiseJettyServerDetails() {
		try {

			ObjectName domainpattern = new ObjectName("jboss.web:*");
			Set set = server.queryMBeans(domainpattern, null);
			Iterator iterator = set.iterator();
			ObjectName objectName = null;
			while (iterator.hasNext()) {
				jettyprops = new Properties();
				ObjectInstance oinstance = (ObjectInstance) iterator.next();
				objectName = oinstance.getObjectName();
				String className = oinstance.getClassName();

				if (className.equals("org.jboss.jetty.JettyMBean")) {

					jettyserverMBean = objectName;

					jettyservice = objectName;
					String params[] = { "version", "started", "statsOn" };
					AttributeList attributes = getAttributes(objectName, params);
					updateProps(jettyprops, attributes);

					// turn statistics collection on if it is off
					if (jettyprops.getProperty("statsOn").equals("false")) {
						Attribute att = new Attribute("statsOn", Boolean.TRUE);
						server.setAttribute(jettyserverMBean, att);
					}
					// Stops at the first JettyMBean.
					return;
				}
			}
		}
		catch (Exception ee) {

		}
	}

	// Utility methods
	private Object getAttribute(ObjectName oname, String attributeName) throws InstanceNotFoundException, MBeanException, ReflectionException,
			AttributeNotFoundException {
		// A plain read with no retry under another spelling.
		return server.getAttribute(oname, attributeName);
	}

	/**
	 * The boolean is not consulted; calling this overload is what enables the retry. On
	 * AttributeNotFoundException it retries with 32 added to the first character, which turns an
	 * uppercase ASCII letter into lowercase: "Servlets" becomes "servlets". A String[] result is
	 * converted to ObjectName[], or returned unchanged if any entry is malformed.
	 */
	private Object getAttribute(ObjectName oname, String attributeName, boolean ignorecase) throws InstanceNotFoundException, MBeanException,
			ReflectionException, AttributeNotFoundException, MalformedObjectNameException {
		try {
			return server.getAttribute(oname, attributeName);
		}
		catch (AttributeNotFoundException ae) {
			// retry with the first letter in lower case
			char arr[] = attributeName.toCharArray();
			// 'S' is 83; adding 32 gives 115, which is 's'.
			arr[0] = (char) ((byte) arr[0] + 32);
			attributeName = String.valueOf(arr);
			Object temp = server.getAttribute(oname, attributeName);

			if (temp instanceof String[]) {
				String[] objectnames = (String[]) temp;
				try {
					ObjectName[] returnobjects = new ObjectName[objectnames.length];
					for (int i = 0; i < objectnames.length; i++) {
						returnobjects[i] = new ObjectName(objectnames[i]);
					}

					return returnobjects;
				}
				catch (Exception e) {

				}
			}
			return temp;
		}
	}

	private AttributeList getAttributes(ObjectName oname, String[] params) throws InstanceNotFoundException, MBeanException, ReflectionException {
		// Follows JMX semantics: attributes that can't be read are left out of the returned list
		// rather than raising an exception.
		return server.getAttributes(oname, params);
	}

	/**
	 * Copies each attribute into props under its own name. Date values become epoch milliseconds,
	 * and everything else uses toString.
	 */
	private void updateProps(Properties props, AttributeList attributes) throws InstanceNotFoundException, MBeanException, ReflectionException {
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attribute = (Attribute) attributes.get(i);
			String attributeName = attribute.getName();
			Object Value = attribute.getValue();
			if (Value instanceof Date) {
				props.setProperty(attributeName, String.valueOf(((Date) Value).getTime()));
			}
			else {
				props.setProperty(attributeName, Value.toString());
			}
		}
	}

	/**
	 * Seeds all seven counters with -1 so that every key is present. EJB3 beans then read
	 * CreateCount and RemoveCount directly, plus PassivatedCount for stateful beans. Other beans
	 * take count statistics and the current value of range statistics from JSR-77 Stats, which
	 * also covers bounded ranges.
	 */
	private void updateEJBStats(Properties props, Stats stats, ObjectName ejb) throws Exception {
		props.setProperty("CreateCount", "-1");
		props.setProperty("RemoveCount", "-1");
		props.setProperty("MessageCount", "-1");
		props.setProperty("MethodReadyCount", "-1");
		props.setProperty("ReadyCount", "-1");
		props.setProperty("PooledCount", "-1");
		props.setProperty("PassiveCount", "-1");
		if (ejb.getKeyProperty("service") != null && ejb.getKeyProperty("service").equals("EJB3")) {
			String createCount = getAttribute(ejb, "CreateCount") + "";
			props.setProperty("CreateCount", createCount);
			String removeCount = getAttribute(ejb, "RemoveCount") + "";
			props.setProperty("RemoveCount", removeCount);
			// Properties.contains tests values, not keys, so this matches when the EJBType value
			// set earlier is "StatefulSessionBean".
			if (props.contains("StatefulSessionBean")) {
				String passiveCount = getAttribute(ejb, "PassivatedCount") + "";
				props.setProperty("PassiveCount", passiveCount);
			}
		}
		else {
			String properties[] = stats.getStatisticNames();
			for (int i = 0; i < properties.length; i++) {
				Statistic statistics = stats.getStatistic(properties[i]);
				String name = statistics.getName();
				if (statistics instanceof TimeStatistic) {
					TimeStatistic timestats = (TimeStatistic) statistics;
				}
				else if (statistics instanceof CountStatistic) {
					CountStatistic countstats = (CountStatistic) statistics;
					if (name.equals("CreateCount") || name.equals("RemoveCount") || name.equals("MessageCount")) {
						props.setProperty(name, String.valueOf(countstats.getCount()));
					}
				}
				else if (statistics instanceof RangeStatistic) {
					RangeStatistic countstats = (RangeStatistic) statistics;
					if (name.equals("MethodReadyCount") || name.equals("ReadyCount") || name.equals("PooledCount") || name.equals("PassiveCount")) {
						props.setProperty(statistics.getName(), String.valueOf(countstats.getCurrent()));
					}
				}
				// Written once per statistic, so the key ends up holding the sample time of the
				// last statistic listed.
				props.setProperty("Last sampled time", String.valueOf(statistics.getLastSampleTime()));
			}
		}
	}

	/**
	 * Copies the count, min, max and total of each TimeStatistic into the servlet counters. When
	 * several are present, the last one listed wins.
	 */
	private void updateServletStats(Properties props, Stats stats) {
		String properties[] = stats.getStatisticNames();
		for (int i = 0; i < properties.length; i++) {
			Statistic statistics = stats.getStatistic(properties[i]);
			String name = statistics.getName();
			if (statistics instanceof TimeStatistic) {
				TimeStatistic timestats = (TimeStatistic) statistics;
				props.setProperty("InvocationTotalCount", String.valueOf(timestats.getCount()));
				props.setProperty("ExecutionTimeLow", String.valueOf(timestats.getMinTime()));
				props.setProperty("ExecutionTimeHigh", String.valueOf(timestats.getMaxTime()));

				props.setProperty("ExecutionTimeTotal", String.valueOf(timestats.getTotalTime()));
				double reqrate = 0.0;

				if (timestats.getCount() != 0) {
					// Both operands are long, so the division truncates before the result widens
					// to double. A total of 1000 over 3 calls gives 333. A count of 0 skips the
					// division and leaves the average at 0.
					reqrate = timestats.getTotalTime() / timestats.getCount();
				}
				props.setProperty("ExecutionTimeAverage", String.valueOf((long) reqrate));

			}
		}

	}

}
