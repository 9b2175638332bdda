package com.adventnet.appmanager.server.jb.mbeans;

import static org.junit.Assert.assertEquals;

import com.adventnet.nms.applnfw.datacollection.server.model.ApplnData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.ObjectName;

import org.jboss.ejb3.statistics.InvocationStatistics;
import org.jboss.standin.JBossStandIn;
import org.junit.BeforeClass;
import org.junit.Test;

public class JBossDataCollectorTest {
	static final String APP = JBossStandIn.LOCAL + "J2EEApplication=null,j2eeType=WebModule,name=app";
	static final String SERVLET = JBossStandIn.WEB + "j2eeType=Servlet,WebModule=//localhost/app1,name=default";
	static final String DEFAULT = JBossStandIn.POOL + "DefaultDS", ORDERS = JBossStandIn.POOL + "OrdersDS";
	/**
	 * Deployed once per class; values set by one test persist into the tests after it.
	 */
	static JBossStandIn jboss;
	static ObjectName collector;

	@BeforeClass
	public static void deploy() throws Exception {
		jboss = JBossStandIn.example();
		collector = jboss.deploy(JBossDataCollector.class.getName(), "adventnet:service=JBossDataCollector");
	}

	// invokes a getter through the MBean server and gives each row's properties
	static List<Properties> rows(String getter, String... names) throws Exception {
		Object result = jboss.getServer().invoke(collector, getter, new Object[] { JBossStandIn.conf(names) },
				new String[] { Properties.class.getName() });
		List<Properties> rows = new ArrayList<Properties>();
		// A getter returning one ApplnData is wrapped, so callers always get a list.
		for (Object row : result instanceof List ? (List<?>) result : List.of(result)) {
			rows.add(row instanceof ApplnData ? ((ApplnData) row).getProperties() : (Properties) row);
		}
		return rows;
	}

	static Properties row(List<Properties> rows, String key, String value) {
		for (Properties row : rows) {
			if (value.equals(row.getProperty(key))) {
				return row;
			}
		}
		// Fails with the full row list to show what was collected.
		throw new AssertionError(key + "=" + value + " not in " + rows);
	}

	@Test
	public void collectsWhatTheServerHoldsAndSkipsMissingNames() throws Exception {
		Properties server = rows("getServerDetails").get(0);
		assertEquals("default", server.getProperty("ServerName"));
		assertEquals("jboss.management.local", server.getProperty("DOMAINNAME"));
		assertEquals(jboss.get("jboss.system:type=Server", "Version"), server.getProperty("Version"));
		assertEquals("1099", server.getProperty("NAMINGSERVICEPORT"));
		assertEquals(2, rows("getWebModuleDetails").size());

		// A pool name not on the server yields no row: three names, two rows.
		List<Properties> jdbc = rows("getJDBCDetails", DEFAULT, ORDERS, JBossStandIn.POOL + "MissingDS");
		assertEquals(2, jdbc.size());
		assertEquals("2", row(jdbc, "name", "DefaultDS").getProperty("InUseConnectionCount"));
		assertEquals(String.valueOf(jboss.get(ORDERS, "ConnectionCount")), row(jdbc, "name", "OrdersDS").getProperty("ConnectionCount"));
		// Re-read after the change shows values are fetched on each call.
		jboss.set(DEFAULT, "ConnectionCount", 9);
		assertEquals("9", row(rows("getJDBCDetails", DEFAULT), "name", "DefaultDS").getProperty("ConnectionCount"));

		// Three names give 4 rows: app1 and app2, plus the queue and request-processor rows;
		// app9.war adds none.
		List<Properties> web = rows("getWebServerStats", APP + "1.war", APP + "2.war", APP + "9.war");
		assertEquals(4, web.size());
		assertEquals("10", row(web, "webApp", "app2.war").getProperty("sessionCounter"));
		assertEquals("2", row(web, "webApp", "app1.war").getProperty("servlets_count"));
		assertEquals("1", row(web, "QUEUENAME", "orders").getProperty("MessageCount"));
		jboss.set("jboss.web:type=GlobalRequestProcessor,name=http-localhost-8080", "requestCount", 50);
		assertEquals("50", row(rows("getWebServerStats", APP + "1.war"), "NAME", "http-localhost-8080").getProperty("requestCount"));
	}

	@Test
	public void webModuleNamesGiveContextPaths() throws Exception {
		assertEquals("app1", row(rows("getWebModuleDetails"), "NAME", "app1.war").getProperty("ContextRoot"));
		// a jboss.web servlet names its module //host/context, a JSR-77 one context.war
		List<Properties> servlets = rows("getServletDetails", SERVLET, JBossStandIn.LOCAL + "J2EEApplication=null,WebModule=app2.war,j2eeType=Servlet,name=jsp");
		// //localhost/app1 gives /app1, and app2.war below gives /app2.
		assertEquals("/app1", row(servlets, "ServletName", "default").getProperty("URL"));
		assertEquals(String.valueOf(jboss.get(SERVLET, "requestCount")), row(servlets, "ServletName", "default").getProperty("InvocationTotalCount"));
		assertEquals("/app2", row(servlets, "ServletName", "jsp").getProperty("URL"));
		assertEquals("/app2", row(rows("getWebServerStats", APP + "2.war"), "webApp", "app2.war").getProperty("contextPath"));
	}

	@Test
	public void inUseConnectionsFallBackToMaxSizeLessAvailable() throws Exception {
		// Test name gives max size less available: 20 - 11 = 9 in use.
		jboss.set(ORDERS, "AvailableConnectionCount", 11L);
		assertEquals("9", rows("getJDBCDetails", ORDERS).get(0).getProperty("InUseConnectionCount"));
	}

	@Test
	public void startsWithoutServerNameProperty() throws Exception {
		System.clearProperty("jboss.server.name");
		try {
			// A second name, since the first collector stays registered.
			ObjectName other = jboss.deploy(JBossDataCollector.class.getName(), "adventnet:service=JBossDataCollector,id=2");
			assertEquals("default", ((Properties) jboss.getServer().getAttribute(other, "ServerDetails")).getProperty("ServerName"));
		}
		finally {
			// System properties are JVM-wide; restore the name so later tests see "default" again.
			System.setProperty("jboss.server.name", "default");
		}
	}

	@Test
	public void ejb3CountLeavesOutBeansWithoutName() throws Exception {
		// A timer service under shop.jar must not raise EJBCount above 1.
		jboss.bean("jboss.j2ee:jar=shop.jar,service=EJB3,type=Timer", "org.jboss.ejb3.timerservice.TimerServiceFactory", new Object[0]);
		rows("getWebModuleDetails");
		assertEquals("1", row(rows("getEJBModuleDetails"), "NAME", "shop.jar").getProperty("EJBCount"));
	}

	@Test
	public void ejbMethodStatistics() throws Exception {
		((InvocationStatistics) jboss.get(JBossStandIn.CART, "InvokeStats")).updateStats("remove", 5);
		List<Properties> methods = rows("getEJBMethodDetails", JBossStandIn.CALCULATOR, JBossStandIn.CART);
		// JSR-77: every TimeStatistic of the EJB's Stats is a method, the count statistics are not
		Properties add = row(methods, "METHODNAME", "add");
		// Two calls of 3 and 7: count 2, min 3, max 7, total 3 + 7 = 10.
		assertEquals("2 3 7 10", add.getProperty("ExecCount") + " " + add.getProperty("MinExecCount") + " " + add.getProperty("MaxExecCount") + " "
				+ add.getProperty("TotalTime"));
		// EJB3: the container's InvocationStatistics, read by reflection
		Properties addItem = row(methods, "METHODNAME", "addItem");
		// Two calls of 4 and 12: total 4 + 12 = 16.
		assertEquals("2 4 12 16", addItem.getProperty("ExecCount") + " " + addItem.getProperty("MinExecCount") + " "
				+ addItem.getProperty("MaxExecCount") + " " + addItem.getProperty("TotalTime"));
		assertEquals("1", row(methods, "METHODNAME", "remove").getProperty("ExecCount"));
		assertEquals(7, methods.size());
		Properties cart = row(methods, "NAME", "CartBean");
		assertEquals("StatefulSessionBean 5 1", cart.getProperty("EJBType") + " " + cart.getProperty("CreateCount") + " " + cart.getProperty("PassiveCount"));
		assertEquals("2", row(methods, "NAME", "CalculatorBean").getProperty("MethodReadyCount"));
	}
}
