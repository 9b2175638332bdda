// Stands in for the JBoss AS host: its MBean server (the platform one, whose java.lang beans are
// real) holding the JBoss management MBeans, and its deployer, which registers, creates and starts
// a service by class name as an <mbean code=".." name=".."> of a jboss-service.xml does.
// example() is a server with two web modules, two data sources, two EJBs and a queue; main deploys
// the MBean named by its arguments into it and prints what its getters return through the server.
package org.jboss.standin;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.ejb3.statistics.InvocationStatistics;
import org.jboss.jms.server.messagecounter.MessageCounter;

public class JBossStandIn {
	public static final String LOCAL = "jboss.management.local:J2EEServer=Local,";
	public static final String WEB = "jboss.web:J2EEApplication=none,J2EEServer=none,";
	public static final String POOL = "jboss.jca:service=ManagedConnectionPool,name=";
	public static final String CART = "jboss.j2ee:jar=shop.jar,name=CartBean,service=EJB3";
	public static final String CALCULATOR = LOCAL + "EJBModule=calc.jar,J2EEApplication=null,j2eeType=StatelessSessionBean,name=CalculatorBean";

	private MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	public MBeanServer getServer() {
		return server;
	}

	// registers a management MBean of the given JBoss class with the attributes name, value, name, value, ...
	public void bean(String name, String className, Object[] attributes) throws Exception {
		Bean bean = new Bean(className);
		for (int i = 0; i < attributes.length; i += 2) {
			bean.setAttribute(new Attribute((String) attributes[i], attributes[i + 1]));
		}
		server.registerMBean(bean, new ObjectName(name));
	}

	public Object get(String name, String attribute) throws Exception {
		return server.getAttribute(new ObjectName(name), attribute);
	}

	public void set(String name, String attribute, Object value) throws Exception {
		server.setAttribute(new ObjectName(name), new Attribute(attribute, value));
	}

	// deploys a service as the SAR deployer does: register by class name, create, start
	public ObjectName deploy(String code, String name) throws Exception {
		// Unlike JBoss's SAR deployer, no attribute values are set on the new MBean before create,
		// and no dependencies are waited for before create and start.
		ObjectName oname = new ObjectName(name);
		server.createMBean(code, oname);
		server.invoke(oname, "create", new Object[0], new String[0]);
		server.invoke(oname, "start", new Object[0], new String[0]);
		return oname;
	}

	private static ObjectName[] names(String[] names) throws Exception {
		ObjectName[] onames = new ObjectName[names.length];
		for (int i = 0; i < names.length; i++) {
			onames[i] = new ObjectName(names[i]);
		}
		return onames;
	}

	public static JBossStandIn example() throws Exception {
		JBossStandIn jboss = new JBossStandIn();
		Runtime rt = Runtime.getRuntime();
		InetAddress host = InetAddress.getLocalHost();
		jboss.bean("jboss.system:type=ServerConfig", "org.jboss.system.server.ServerConfigImpl", new Object[] { "ServerName", "default" });
		System.setProperty("jboss.server.name", "default");
		// The memory, thread and host values are read once here and stay as they are unless set,
		// where JBoss's ServerInfo reads them anew on each get.
		jboss.bean("jboss.system:type=ServerInfo", "org.jboss.system.server.ServerInfo", new Object[] { "FreeMemory", rt.freeMemory(), "MaxMemory",
				rt.maxMemory(), "TotalMemory", rt.totalMemory(), "ActiveThreadCount", Thread.activeCount(), "AvailableProcessors",
				rt.availableProcessors(), "JavaVMVersion", System.getProperty("java.vm.version"), "JavaVMName", System.getProperty("java.vm.name"),
				"JavaVersion", System.getProperty("java.version"), "OSName", System.getProperty("os.name"), "OSVersion",
				System.getProperty("os.version"), "OSArch", System.getProperty("os.arch"), "HostName", host.getHostName(), "HostAddress",
				host.getHostAddress() });
		jboss.bean("jboss.system:type=Server", "org.jboss.system.server.ServerImpl", new Object[] { "Version", "4.2.2.GA (build: SVNTag=JBoss_4_2_2_GA)",
				"VersionName", "Trinity", "BuildID", "JBoss_4_2_2_GA", "BuildDate", "October 22 2007", "StartDate", new Date() });
		jboss.bean("jboss:service=Naming", "org.jboss.naming.NamingService", new Object[] { "Port", 1099 });
		jboss.bean("jboss.web:service=WebServer", "org.jboss.web.tomcat.service.JBossWeb", new Object[] { "Name", "JBossWeb" });
		jboss.bean("jboss.management.local:j2eeType=J2EEDomain,name=jboss.management.local", "org.jboss.management.j2ee.LocalJBossServerDomain",
				new Object[] { "Servers", names(new String[] { LOCAL + "j2eeType=J2EEServer,name=Local" }), "JNDIService",
						new ObjectName("jboss:service=Naming"), "WARDeployer", new ObjectName("jboss.web:service=WebServer") });
		jboss.bean(LOCAL + "j2eeType=J2EEServer,name=Local", "org.jboss.management.j2ee.J2EEServer", new Object[] { "DeployedObjects",
				names(new String[] { LOCAL + "j2eeType=J2EEApplication,name=shop.ear", LOCAL + "J2EEApplication=null,j2eeType=WebModule,name=app1.war",
						LOCAL + "J2EEApplication=null,j2eeType=WebModule,name=app2.war", LOCAL + "J2EEApplication=shop.ear,j2eeType=EJBModule,name=shop.jar",
						LOCAL + "J2EEApplication=null,j2eeType=EJBModule,name=calc.jar" }) });
		jboss.bean(LOCAL + "j2eeType=J2EEApplication,name=shop.ear", "org.jboss.management.j2ee.J2EEApplication", new Object[0]);
		for (int i = 1; i <= 2; i++) {
			// the JSR-77 web module lists no servlets: they are found on Tomcat's web module by its docBase
			jboss.bean(LOCAL + "J2EEApplication=null,j2eeType=WebModule,name=app" + i + ".war", "org.jboss.management.j2ee.WebModule",
					new Object[] { "Servlets", new ObjectName[0] });
			String servlet = WEB + "j2eeType=Servlet,WebModule=//localhost/app" + i + ",name=";
			jboss.bean(WEB + "j2eeType=WebModule,name=//localhost/app" + i, "org.apache.catalina.core.StandardContext", new Object[] { "docBase",
					"deploy/app" + i + ".war", "servlets", new String[] { servlet + "default", servlet + "jsp" } });
			for (int j = 0; j < 2; j++) {
				jboss.bean(servlet + (j == 0 ? "default" : "jsp"), "org.apache.catalina.core.StandardWrapper", new Object[] { "requestCount", 10 * i + j,
						"processingTime", 100L * i + j, "maxTime", 20L + i, "minTime", (long) i });
			}
			jboss.bean("jboss.web:host=localhost,type=Manager,path=/app" + i, "org.apache.catalina.session.StandardManager", new Object[] {
					"sessionCounter", 5 * i, "activeSessions", i, "maxActive", 2 * i, "expiredSessions", 4 * i, "rejectedSessions", 0, "duplicates", 0,
					"sessionAverageAliveTime", 30 * i });
		}
		jboss.bean("jboss.web:type=GlobalRequestProcessor,name=http-localhost-8080", "org.apache.coyote.RequestGroupInfo", new Object[] { "bytesSent",
				4096L, "bytesReceived", 512L, "processingTime", 230L, "errorCount", 1, "maxTime", 40L, "requestCount", 42 });
		// DefaultDS as JBoss 4.2 has it; OrdersDS as JBoss 4.0, whose pool has no InUseConnectionCount
		String[] sources = { "DefaultDS", "OrdersDS" };
		for (int i = 0; i < sources.length; i++) {
			jboss.bean(POOL + sources[i], "org.jboss.resource.connectionmanager.JBossManagedConnectionPool", new Object[] { "ConnectionCount", 4 + i,
					"MaxConnectionsInUseCount", 3L + i, "MaxSize", 20, "MinSize", i, "AvailableConnectionCount", 18L - i, "ConnectionCreatedCount", 6 + i,
					"ConnectionDestroyedCount", 2, "IdleTimeoutMinutes", 15L, "ManagedConnectionFactoryName",
					new ObjectName("jboss.jca:service=ManagedConnectionFactory,name=" + sources[i]) });
			jboss.bean("jboss.jca:service=" + (i == 0 ? "LocalTxCM" : "XATxCM") + ",name=" + sources[i],
					"org.jboss.resource.connectionmanager.TxConnectionManager", new Object[] { "JndiName", sources[i], "ManagedConnectionPool",
							new ObjectName(POOL + sources[i]) });
		}
		jboss.set(POOL + "DefaultDS", "InUseConnectionCount", 2L);
		// an EJB 2 session bean with JSR-77 stats and an EJB3 container with its invocation statistics
		StatsBase.Time add = new StatsBase.Time("add");
		add.add(3);
		add.add(7);
		jboss.bean(LOCAL + "J2EEApplication=null,j2eeType=EJBModule,name=calc.jar", "org.jboss.management.j2ee.EJBModule", new Object[] { "Ejbs",
				names(new String[] { CALCULATOR }) });
		jboss.bean(CALCULATOR, "org.jboss.management.j2ee.StatelessSessionBean", new Object[] { "Stats", new StatsBase().add(add)
				.add(new StatsBase.Time("subtract")).add(new StatsBase.Count("CreateCount", 3)).add(new StatsBase.Count("RemoveCount", 1))
				.add(new StatsBase.Range("MethodReadyCount", 0, 10).set(2)) });
		InvocationStatistics invocations = new InvocationStatistics();
		invocations.updateStats("addItem", 12);
		invocations.updateStats("addItem", 4);
		invocations.updateStats("checkout", 30);
		jboss.bean(LOCAL + "J2EEApplication=shop.ear,j2eeType=EJBModule,name=shop.jar", "org.jboss.management.j2ee.EJBModule", new Object[] { "Ejbs",
				new ObjectName[0] });
		jboss.bean(CART, "org.jboss.ejb3.stateful.StatefulContainer", new Object[] { "CreateCount", 5, "RemoveCount", 2, "PassivatedCount", 1,
				"InvokeStats", invocations });
		MessageCounter counter = new MessageCounter();
		counter.messageAdded();
		counter.messageAdded();
		counter.messageRemoved();
		jboss.bean("jboss.mq.destination:service=Queue,name=orders", "org.jboss.mq.server.jmx.Queue", new Object[] { "Name", "orders",
				"MessageCounter", counter, "ReceiversCount", 1, "ScheduledMessageCount", 0, "DeliveringCount", 0, "Paused", Boolean.FALSE });
		jboss.bean(LOCAL + "j2eeType=JVM,name=localhost", "org.jboss.management.j2ee.JVM", new Object[] { "Stats", new StatsBase().add(
				new StatsBase.Count("UpTime", ManagementFactory.getRuntimeMXBean().getUptime())).add(
				new StatsBase.Range("HeapSize", 0, rt.maxMemory()).set(rt.totalMemory() - rt.freeMemory())) });
		jboss.bean("jboss.jta:name=TransactionStatistics", "com.arjuna.ats.jbossatx.jta.TransactionManagerService", new Object[] {
				"NumberOfTransactions", 9L, "NumberOfCommittedTransactions", 7L, "NumberOfAbortedTransactions", 1L, "NumberOfNestedTransactions", 0L,
				"NumberOfApplicationRollbacks", 1L, "NumberOfResourceRollbacks", 0L, "NumberOfInflightTransactions", 1L, "NumberOfHeuristics", 0L,
				"NumberOfTimedOutTransactions", 0L });
		return jboss;
	}

	// the configuration the getters take: collectionTime, resourceName and param, the object names by id
	public static Properties conf(String[] names) {
		Properties conf = new Properties();
		Properties param = new Properties();
		for (int i = 0; i < names.length; i++) {
			param.setProperty(String.valueOf(i + 1), names[i]);
		}
		conf.setProperty("collectionTime", String.valueOf(System.currentTimeMillis()));
		conf.setProperty("resourceName", "default");
		conf.put("param", param);
		return conf;
	}

	private Object call(ObjectName collector, String getter, Properties conf) throws Exception {
		Object result = conf == null ? server.getAttribute(collector, getter) : server.invoke(collector, getter, new Object[] { conf },
				new String[] { Properties.class.getName() });
		System.out.println(getter + ":");
		List rows = result instanceof List ? (List) result : java.util.Collections.singletonList(result);
		for (int i = 0; i < rows.size(); i++) {
			Object row = rows.get(i);
			if (row != null && !(row instanceof Properties)) {
				// an ApplnData record
				try {
					row = row.getClass().getMethod("getProperties").invoke(row);
				}
				catch (NoSuchMethodException e) {
				}
			}
			System.out.println("  " + (row instanceof Properties ? new TreeMap((Properties) row) : row));
		}
		return result;
	}

	public static void main(String[] args) throws Exception {
		JBossStandIn jboss = example();
		ObjectName collector = jboss.deploy(args[0], args[1]);
		String missing = "jboss.jca:service=ManagedConnectionPool,name=MissingDS";
		String[] pools = { POOL + "DefaultDS", POOL + "OrdersDS", missing };
		String[] wars = { LOCAL + "J2EEApplication=null,j2eeType=WebModule,name=app1.war", LOCAL + "J2EEApplication=null,j2eeType=WebModule,name=app2.war",
				LOCAL + "J2EEApplication=null,j2eeType=WebModule,name=missing.war" };
		jboss.call(collector, "AgentVersion", null);
		jboss.call(collector, "getServerDetails", conf(new String[0]));
		jboss.call(collector, "ApplicationDetails", null);
		jboss.call(collector, "getWebModuleDetails", conf(new String[0]));
		jboss.call(collector, "getServletDetails", conf(new String[] { WEB + "j2eeType=Servlet,WebModule=//localhost/app1,name=default",
				WEB + "j2eeType=Servlet,WebModule=//localhost/app2,name=jsp", WEB + "j2eeType=Servlet,WebModule=//localhost/app3,name=default" }));
		jboss.call(collector, "getEJBDetails", conf(new String[0]));
		jboss.call(collector, "getEJBMethodDetails", conf(new String[] { CALCULATOR, CART }));
		jboss.call(collector, "getJDBCDetails", conf(pools));
		jboss.call(collector, "ConnectionPoolStats", null);
		jboss.call(collector, "getJVMStats", conf(new String[] { LOCAL + "j2eeType=JVM,name=localhost" }));
		jboss.call(collector, "getWebServerStats", conf(wars));
		System.out.println("-- DefaultDS hands out two more connections, a request comes in, the queue gets a message --");
		jboss.set(POOL + "DefaultDS", "InUseConnectionCount", 4L);
		jboss.set(POOL + "OrdersDS", "AvailableConnectionCount", 15L);
		jboss.set("jboss.web:type=GlobalRequestProcessor,name=http-localhost-8080", "requestCount", 43);
		((MessageCounter) jboss.get("jboss.mq.destination:service=Queue,name=orders", "MessageCounter")).messageAdded();
		jboss.call(collector, "getJDBCDetails", conf(pools));
		jboss.call(collector, "getWebServerStats", conf(wars));
	}
}
