/*
 * Drops the database tables and other schema objects of a Web NMS installation so its database can
 * be reinitialized. `main` resolves the root directory, and `doreinitialize` picks a MODE of DATA,
 * CONFIG or ALL; ALL runs a DATA pass and then a CONFIG pass, resetting the instance state in
 * between. Each pass reads per-module connection settings from database_params.conf and opens one
 * connection per module. It then stops if a backend server answers on a failover host, and
 * collects drop statements for each module from DatabaseSchema.conf. Non-CONFIG passes first drop
 * the stats data tables named in Polling.conf, in StatsTables and by prefix. Each pass then runs
 * the collected statements with database-specific handling of missing objects and closes every
 * connection.
 */
package jdbc;

import com.adventnet.nms.protocol.NmsPDU;
import com.adventnet.nms.store.relational.ConnectionAuthenticationInterface;
import com.adventnet.nms.store.relational.MetaDataInfo;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.CommonUtil;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FrameworkAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Fields are filled during one `dropTablesForGivenMode` pass and read by the helper methods, so
 * each pass depends on the state the earlier steps of that same pass left behind.
 */
public class DropSchema
{
	//Hashtable that holds the list of tables for each module that have to be deleted
	Hashtable drop =  new Hashtable();
	/**
	 * Table names from `MetaDataInfo.getTables` for one connection; lookups use lower-case names
	 * such as "befailover" and "statstables", so matches depend on the case that call returns.
	 */
	private Vector dbtables = new Vector();

	//Variable that holds the database type
	private String database = "";

	//Hashtable that holds the Connection information
	Hashtable urlTable = new Hashtable();
	/**
	 * This table and the three below are keyed by module name, as returned by `DBParamsParser` or
	 * filled in the connect loop.
	 */
	Hashtable driverNameTable = new Hashtable();
	Hashtable passwordTable = new Hashtable();
	Hashtable userNameTable = new Hashtable();
	/**
	 * Module name to open `Connection`; every entry is closed at the end of a pass.
	 */
	Hashtable connectTable = new Hashtable();

	/**
	 * These three paths are rebuilt under ROOT_DIR/conf at the start of every pass.
	 */
	private String tableNamesFile = "";
	private String database_params = "";
	private String database_schema = "";
	/**
	 * Static, so the override made in the constructor applies to every instance and to `main`.
	 */
	private static String ROOT_DIR = "..";   
	/**
	 * Set to true after the first pass gets past the running-server check, so the second pass of
	 * ALL mode skips the check.
	 */
	private boolean checkServer= false; //On Refresh : Checks whether the Web NMS server is up or not.
	/**
	 * Upper-cased user name of the module last processed, or null when that module has none.
	 */
	static String userName=""; 

	/**
	 * Reads the "webnms.rootdir" system property once per construction and replaces the static
	 * ROOT_DIR when it is set.
	 */
	public DropSchema()
	{
        if(System.getProperty( "webnms.rootdir" ) != null)
            ROOT_DIR =  System.getProperty( "webnms.rootdir" ); 
	}

	public static void main(String args[])throws java.io.IOException, java.sql.SQLException, java.lang.ClassNotFoundException
	{
		DropSchema dropObj = new DropSchema();
		// Runs after the constructor so PureUtils sees the overridden root, with a trailing "/"
		// appended.
		PureUtils.rootDir = new StringBuffer().append(ROOT_DIR).append("/").toString();
		dropObj.doreinitialize(args);
	}


	/**
	 * Server params, the resource bundle and `RelationalUtil` are initialised before any pass,
	 * since later steps call `NmsUtil.GetString` and `RelationalUtil.getAlias`.
	 */
	public void doreinitialize(String args[])throws java.io.IOException, java.sql.SQLException, java.lang.ClassNotFoundException
	{
		NmsUtil.readServerParams(); // get properties from serverparam.conf
		FrameworkAPI.initializeResourceBundle();

		RelationalUtil.init(null);

		String mode = "";
		int arraylen = args.length;
		// Looks for the keyword MODE in any case and takes the next argument, upper-cased; a later
		// MODE wins. A MODE given as the last argument leaves mode empty, e.g. "MODE all" gives
		// "ALL".
		for(int i=0; i < arraylen; i++)
		{
			if(args[i].equalsIgnoreCase("MODE"))
			{
				if((i+1) < arraylen)
				{
					mode= args[++i];
					mode = mode.toUpperCase();
				}
			}    		
		}

		// An empty or unrecognised mode prints usage and exits with status -1.
		if(!mode.equals("CONFIG") && !mode.equals("DATA") && !mode.equals("ALL"))
		{
			System.err.println(NmsUtil.GetString("Invalid Usage"));
			System.err.println(NmsUtil.GetString("Usage : java jdbc.DropSchema MODE ALL "));
			System.exit(-1);
		}

		// DATA runs first; the fields are then reset because `drop` still holds the DATA
		// statements and `connectTable` holds closed connections. `checkServer` is left true, so
		// the second pass does not repeat the server check.
		if(mode.equals("ALL"))
		{
			dropTablesForGivenMode("DATA");
			
			drop =  new Hashtable();
			dbtables = new Vector();
			database = "";
			urlTable = new Hashtable();
			driverNameTable = new Hashtable();
			passwordTable = new Hashtable();
			userNameTable = new Hashtable();
			connectTable = new Hashtable();
			tableNamesFile = "";
			database_params = "";
			database_schema = "";

			dropTablesForGivenMode("CONFIG");
		}
		else
		{
			dropTablesForGivenMode(mode);    			
		}
		
		// Called once, after every pass has finished.
		CreateWebNmsDB.stopMysqld();
	}

	/**
	 * Returns false at once when no BEFailOver table exists. Otherwise it probes the PRIMARY row's
	 * host and port and falls back to the STANDBY row only when the primary does not answer.
	 */
	private boolean isServerRunning( Connection connection)
	{
		//Checks if the server is running
		if (!dbtables.contains("befailover"))
		{
			return false;
		}
		
		String NMSBEPORT = "NMSBEPORT";
		// The role column name is looked up through `RelationalUtil.getAlias`, which relies on the
		// `RelationalUtil.init` call in `doreinitialize`.
		String SERVERROLE = RelationalUtil.getAlias("SERVERROLE");
		
		String query= "select HOSTADDRESS,"+NMSBEPORT+" from BEFailOver where "+SERVERROLE+" = 'PRIMARY'";

		PreparedStatement ps = null;
		ResultSet rs = null;
		String primaryip = null;
		int backendport = 0;
		try
		{
			ps = connection.prepareStatement(query);
			rs = ps.executeQuery();

			// With several matching rows the last one wins; with none, the host stays null and the
			// port stays 0.
			while(rs.next())
			{
				primaryip = rs.getString(1);
				backendport = rs.getInt(2);
				
			}
		}
		catch(SQLException sqe)
		{
			// Query errors are printed and swallowed, so the probe still runs with whatever values
			// were read.
			sqe.printStackTrace();
		}
		finally
		{
			try
			{
				if(ps != null)
				{
					ps.close();
				}
				if(rs != null)
				{
					rs.close();
				}
			}
			catch(Exception e)
			{
			}
		}
		if(checkForRunning(primaryip,backendport))
		{
			return true;
		}

		// Same lookup as above for the STANDBY role, with NMSBEPORT written literally here.
		String query2="select HOSTADDRESS,NMSBEPORT from BEFailOver where "+SERVERROLE+" = 'STANDBY'";
		ps = null;
		rs = null;
		String secondaryip = null;
		int standbyport = 0;
		try
		{
			ps = connection.prepareStatement(query2);
			rs = ps.executeQuery();

			while(rs.next())
			{
				secondaryip = rs.getString(1);
				standbyport = rs.getInt(2);
			}
		}
		catch(SQLException sqe)
		{	
			sqe.printStackTrace();
		}
		finally
		{
			try
			{
				if(ps != null)
				{
					ps.close();
				}
				if(rs != null)
				{
					rs.close();
				}
			}
			catch(Exception e)
			{
			}
		}
		return checkForRunning(secondaryip,standbyport);
	}

	/**
	 * Sends a request whose payload is the int 804, wrapped in an `NmsPDU` with request id "1",
	 * and reads a UTF string back. It is true only when that string equals "BE"; any exception,
	 * such as a refused connection, yields false.
	 */
	private boolean checkForRunning(String ipaddress, int port)
	{
		boolean notrunning = false;
		Socket s = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		try
		{

			int type = 804;
			int requestId = 1;
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeInt(type); //Message type

			NmsPDU pdu = new NmsPDU("GENERIC_ID",requestId+"",baos.toByteArray()); //Request pdu

			// Per `java.net.Socket`, a null host means the loopback address, which is the case
			// when no failover row was found.
			s = new Socket(ipaddress,port);
			sendPdu(s,pdu);               //Sends the request
			String data = receiveDataFromServer(s);  //Server responce  "BE" if running
			if(data.equals("BE"))
			{
				return true;
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				if(s != null)
				{
					s.close();
				}
				if(baos != null)
				{
					baos.close();
				}
				if(dos != null)
				{
					dos.close();
				}
			}
			catch(Exception e)
			{
			}
		}
		return notrunning;
	}

	/**
	 * Frames the serialized PDU as a 4-byte big-endian length followed by the bytes; an empty
	 * serialization sends nothing.
	 */
	private void sendPdu(Socket s,NmsPDU pdu) throws Exception
	{
		byte[] sendData = NmsPDU.serializeNmsPDU(pdu);
		DataOutputStream dos = new DataOutputStream(s.getOutputStream());
		int requestlen = sendData.length;
		if(requestlen >0)
		{
			dos.writeInt(requestlen);
			dos.write(sendData,0,requestlen);
			dos.flush();
		}
	}

	/**
	 * Reads the same framing that `sendPdu` writes: a length, then exactly that many bytes. It
	 * deserializes them into an `NmsPDU`, skips the leading int of its data and returns the UTF
	 * string that follows.
	 */
	private String receiveDataFromServer(Socket s) throws Exception
	{
		DataInputStream ins = new DataInputStream(s.getInputStream());
		ByteArrayInputStream is = null;
		DataInputStream dis = null;
		while(ins.available() <= 0);
		int resplen = ins.readInt();
		byte[] receivedData = new byte[resplen];
		ins.readFully(receivedData);

		NmsPDU nmspdu = NmsPDU.deSerializeNmsPDU(receivedData);
		byte[] pkt = nmspdu.data;

		is = new ByteArrayInputStream(pkt);
		dis = new DataInputStream(is);
		dis.readInt();

		return dis.readUTF();

	}


	/**
	 * One full pass for "DATA" or "CONFIG": connect, check the server, parse the schema file, drop
	 * stats tables, run the drop statements, close the connections.
	 */
	private void dropTablesForGivenMode(String mode) throws java.sql.SQLException, java.io.IOException, java.lang.ClassNotFoundException   
	{
		// The Polling.conf path is stored for `getAllStatsDataTableNames`, which reads it later in
		// the pass.
		tableNamesFile = new StringBuffer().append(ROOT_DIR).append(File.separator).append("conf").append(File.separator).append("Polling.conf").toString();
		String FS = File.separator;
		database_params = new StringBuffer().append(ROOT_DIR).append(FS).append("conf").append(FS).append("database_params.conf").toString();
		database_schema = new StringBuffer().append(ROOT_DIR).append(FS).append("conf").append(FS).append("DatabaseSchema.conf").toString();

		BufferedReader in = null;
		String str = "";
		DBParamsParser DBparser = null;

		try
		{
			// Any failure to load database_params.conf ends the process with status 1.
			DBparser = DBParamsParser.getInstance(new File(database_params));
		}
		catch(Exception e)
		{
			System.err.println(NmsUtil.GetString("FileReader IO excption while reading database_params.conf"));
			e.printStackTrace();
			System.exit(1);
		}

		driverNameTable = DBparser.getDriverNameTable();
		userNameTable = DBparser.getUserNameTable();
		passwordTable = DBparser.getPasswordTable();   
		urlTable = DBparser.getURLTable();

		//Gets the connection information and puts them in the Hashtables.      
		startDemon();
		// Ends up holding the connection of the last module enumerated, which is the one used for
		// the BEFailOver server check.
		Connection cObj = null;

		// Hashtable enumeration order is unspecified, so modules are connected in no fixed order.
		// A failed connection exits with status -1.
		for (Enumeration en1 = driverNameTable.keys(); en1.hasMoreElements();)
		{
			String moduleName = (String)en1.nextElement();
			// Only the driver lookup trims the key; the other lookups use it as enumerated.
			String driverName = (String) driverNameTable.get(moduleName.trim());
			String url = (String)urlTable.get(moduleName);
			String username = (String) userNameTable.get(moduleName);
			String password = (String) passwordTable.get(moduleName);
			
			Class.forName(driverName); 
			if(username!= null) {
				userName = username.toUpperCase();
			}
			else {
				userName = null;
			} 

			Connection cn = null;
			try {
				cn=DriverManager.getConnection(url,username,password);
				cObj = cn;
			} catch (Exception e) {
				System.err.println(NmsUtil.GetString("Exception while getting connection to the Database"));
				System.err.println(new StringBuffer().append(NmsUtil.GetString("Exception : ")).append(e).toString());
				System.exit(-1);
			}
			NmsUtil.setAIM_ROOT(ROOT_DIR);
			// Optional class named by ConnectionAuthInterface, created by reflection; a failure is
			// printed and the connection is used anyway.
			String aif = NmsUtil.loadInterfacesList().getProperty("ConnectionAuthInterface");

			if(aif != null)
			{
				try
				{
					((ConnectionAuthenticationInterface) Class.forName(aif).newInstance()).authenticateConnection(cn);
				}
				catch(Exception e)
				{
					System.err.println(new StringBuffer().append(NmsUtil.GetString("Exception in executing Connection Authentication Interface ")).append(e).toString());
				}
			}

			// Autocommit makes each drop statement take effect on its own, so a later failure
			// doesn't roll back earlier drops.
			cn.setAutoCommit(true);

			//Puts the information in the hashtables.
			connectTable.put(moduleName,cn);

			// The database type comes from the first connected module only; later modules don't
			// change it.
			if(database.equals(""))
				database = getDatabaseNameFromMetaData(cn);

		}
		
		// Must run before `isServerRunning` and the drop loop, which both consult `dbtables`.
		dbtables= getExistingTables();
		// When a server answers, the process exits with status 1 before anything is dropped.
		if(!checkServer && isServerRunning(cObj))
		{
			System.out.println(NmsUtil.GetString("WebNMS Server is running. Kindly reinitialize the database after the WebNMS server is Shutdown."));
			System.exit(1);
		}
		else
		{
			checkServer = true;
		}


		//Reads the DatabaseSchema.conf file that has all the database tables disintegrated 
		//by the module name in-between BeginModules and EndModules

		File dbcr_file=new File(database_schema);
		in = new BufferedReader(new InputStreamReader(CommonUtil.openFile(dbcr_file)));

		// Module name from the latest BeginModules line; drop statements are filed under it.
		String modname = "";


		while ((str = in.readLine()) != null) 
		{
			str = str.trim();
			
			
			// Blank lines and lines starting with "#" or "//" are skipped outside module blocks
			// only.
			if(str.equals("") || str.startsWith("#") || str.startsWith("//")) 
			{ 	
				continue; 
			}

			if(str.startsWith("BeginModules"))
			{
				// Drops the 12 characters of "BeginModules", so "BeginModules Topo" gives "Topo".
				modname = str.substring(12, str.length());
				modname = modname.trim();

				// Precondition: every BeginModules block must be closed by an EndModules line
				// before the end of the file.
				while( !(str = in.readLine()).startsWith("EndModules") )
				{
					str = str.trim();


					// DATA passes use the Begin/EndDropSchema markers and CONFIG passes use
					// Begin/EndDropConfigSchema, both matched in any case.
					String beginDrop = "BeginDropSchema";
					String endDrop   = "EndDropSchema";
					if(mode.equals("CONFIG")) {
						beginDrop = "BeginDropConfigSchema";
						endDrop   = "EndDropConfigSchema";
					}
					if(str.equalsIgnoreCase(beginDrop)) {
						// Each non-empty line is appended to its module's vector in file order;
						// repeated blocks for the same module accumulate.
						while(!(str = in.readLine().trim()).equalsIgnoreCase(endDrop)) {
							if(str.length() > 0)
							{
								Vector dropStatements = (Vector) drop.get(modname);
								if(dropStatements == null) {
									dropStatements = new Vector();
								} 
								dropStatements.addElement(str);

								drop.put(modname, dropStatements);
							}
							String table = str.substring(str.lastIndexOf(" ") + 1);
						}
					}
				}
			}
		}
		in.close();

		boolean Successful = true;
		String success = "";

		// Stats data tables are dropped before the schema statements, and only outside CONFIG
		// mode.
		if(!mode.equals("CONFIG")) {
			//Drops the Statsdata tables
			dropStatsDataTables();
		}

		success = "";
		StringTokenizer st1 = null;
		// Modules run in unspecified Hashtable order, while statements within a module keep their
		// file order.
		for(Enumeration enum1 = drop.keys(); enum1.hasMoreElements();)
		{
			String mod = (String)enum1.nextElement();
			for(Enumeration enum2 = ((Vector)drop.get(mod)).elements(); enum2.hasMoreElements();)
			{        
				String drp = (String)enum2.nextElement();
				
				
				Connection connection = (Connection)connectTable.get(mod);

				// The `break` skips the remaining statements of this module only; other modules
				// still run.
				if(connection == null)
				{
					System.err.println(new StringBuffer().append(NmsUtil.GetString("No connection Object associated for the given module :")).append(mod).toString());
					System.err.println(NmsUtil.GetString("Some tables can not be dropped."));
					break;
				}
				Statement statement = connection.createStatement();
				// The last space-separated word, lower-cased, is checked against `dbtables`, e.g.
				// "drop table Foo" gives "foo".
				String objectName = drp.substring(drp.lastIndexOf(" ") + 1);
				objectName = objectName.trim().toLowerCase();
				String objectType = "";
				String objectName_ = "";
				try {
					// Takes the second token as the object type and the third as the name; shorter
					// statements leave whichever were not reached empty.
					st1 = new StringTokenizer(drp);
					st1.nextToken();
					objectType = st1.nextToken().toLowerCase();
					objectName_ = st1.nextToken();
				}
				catch (NoSuchElementException es) {
				}

				// A case-sensitive "index" anywhere in the text, even inside a name such as
				// "Reindexed", selects this branch. It runs the statement, ignores errors and
				// prints nothing.
				if(drp.indexOf("index") != -1)
				{
					try {
						statement.execute(drp);
					} catch (SQLException se) {
					}
				}
				else if(database.equalsIgnoreCase("oracle"))
				{
					// On Oracle the statement runs regardless of `dbtables`. The listed vendor
					// codes are reported as a missing object and the loop moves on, while any
					// other `SQLException` propagates out of the pass.
					try {
						statement.execute(drp);
						print(objectType, objectName_);
					} catch (SQLException se) {
						int error = se.getErrorCode();
						if( (error == 2289 /* sequence does not exist */) || (error == 4043 /* object does not exist */)|| (error == 4080 /* trigger does not exist */) || (error == 1418) || (error == 942) /*table or view does not exist*/) {
							System.out.println(new StringBuffer().append(NmsUtil.GetString(objectType)).append(" ").append(objectName_).append(" ").append(NmsUtil.GetString("doesn't exist")).toString());
							statement.close();
							continue;
						} else {
							throw se;
						}
					}
				}
				else if(database.equalsIgnoreCase("solid") && !dbtables.contains(objectName) && drp.toLowerCase().indexOf("sequence") != -1)
				{
					// Solid sequence statements whose object is absent from `dbtables` still run.
					// The two listed codes count as missing; any other error clears `Successful`
					// without stopping the loop.
					try {
						statement.execute(drp);
						print(objectType, objectName_);
					} catch (SQLException se) {
						int error = se.getErrorCode(); 
						if( (error == 23013 )|| (error == 23015)) {
							System.out.println(new StringBuffer().append(NmsUtil.GetString(objectType)).append(" ").append(objectName_).append(" ").append(NmsUtil.GetString("doesn't exist")).toString());
						} else {
							Successful = false;
						}
					}
				}
				else if(dbtables.contains(objectName))
				{
					// Other databases run the statement only when the table list contains the
					// object; errors propagate.
					statement.execute(drp);
					print(objectType, objectName_);
				}
				else
				{
					System.out.println(new StringBuffer().append(NmsUtil.GetString(objectType)).append(" ").append(objectName_).append(" ").append(NmsUtil.GetString("doesn't exist")).toString());
				}
				statement.close();
			}
		}

		// `Successful` is cleared only in the Solid sequence branch.
		if(!Successful){
			System.out.println(NmsUtil.GetString("All the tables were not deleted properly . WebNMS may not run properly "));
			System.out.println(NmsUtil.GetString("if you restart. It is advisable that you investigate the cause of the exception "));
		}
		// Closing here matters because an ALL run replaces `connectTable` with a new table for the
		// second pass.
		for(Enumeration en = connectTable.elements(); en.hasMoreElements();)
		{
			((Connection)en.nextElement()).close();
		}
	}

	/**
	 * Maps the product name by prefix to an upper-case token, e.g. "Oracle" gives "ORACLE";
	 * unmatched names are returned unchanged. A metadata error exits with status 1.
	 */
	private static String getDatabaseNameFromMetaData(Connection connection) {
		String db = null;
		String databaseName = null;
		try {
			db = connection.getMetaData().getDatabaseProductName();
			String productName = db.trim().toLowerCase();

			if(productName.startsWith("oracle"))
			{
				databaseName =  "ORACLE";
			}
			else if(productName.startsWith("microsoft sql server"))
			{
				databaseName =  "MSSQL";
			}
			else if(productName.startsWith("mysql"))
			{
				databaseName =  "MYSQL";

			}else if(productName.startsWith("hypersonicsql"))
			{
				databaseName =  "HYPERSONICSQL";
			}
			else if(productName.startsWith("adaptive") || productName.startsWith("sybase"))
			{
				databaseName =  "SYBASE";
			}
			else if((productName.startsWith("solid")) || (productName.indexOf("flowengine") != -1))
			{
				databaseName =  "SOLID";
			}
			else if(productName.startsWith("timesten"))
			{
				databaseName =  "TIMESTEN";
			}

		} catch (SQLException e) {
			System.err.println("SQLException while getting database connection. Check if database deamon is running");
			e.printStackTrace();
			System.err.println("Exiting Web NMS.");
			System.exit(1);
		}

		if(databaseName == null)
			databaseName = db;

		return databaseName;
	}

	/**
	 * Uses the first enumerated module whose name contains "PollDB". Each name gets a "drop table"
	 * on one shared Statement, and any failure is reported as the table not existing before moving
	 * on.
	 */
	private void dropStatsDataTables() throws java.sql.SQLException, java.io.IOException
	{
		Connection cn = null;
		for (Enumeration en1 = driverNameTable.keys(); en1.hasMoreElements();)
		{
			String pollConnName = (String)en1.nextElement();
			if (pollConnName.indexOf("PollDB") != -1)
			{
				cn = (Connection)connectTable.get(pollConnName);
				break;
			}
		}
		DatabaseMetaData dbm = cn.getMetaData();
		dbm.getDatabaseProductName().toUpperCase();
		Vector statsDataTableNames = getAllStatsDataTableNames(dbm,cn);
		//drop it
		Statement st = cn.createStatement();
		for (int i=0;i<statsDataTableNames.size();i++)
		{
			String table=(String)statsDataTableNames.elementAt(i);
			try
			{
				st.execute("drop table "+table);
				System.out.println(new StringBuffer().append(NmsUtil.GetString("drop table ")).append(" ").append(table).append(NmsUtil.GetString("accomplished ")).toString());
			}
			catch (Exception e)
			{
				System.out.println(new StringBuffer().append(table).append(NmsUtil.GetString(" doesn't exist")).toString());
			}
		}
		if (st!=null)
			st.close();
	}

	/**
	 * Uses the first connection enumerated from `connectTable`, which never holds null values, so
	 * the lookup runs against one module's database only.
	 */
	private Vector getExistingTables() throws java.sql.SQLException
	{
		Connection cObj=null;
		for (Enumeration enum_table=connectTable.elements();enum_table.hasMoreElements();)
		{
			cObj=(Connection)enum_table.nextElement();
			if (cObj != null)
			{
				break;
			}
		}
		return MetaDataInfo.getTables(cObj);
	}
	/**
	 * This method gets the name of all Statsdata Tables in the Database. 
	 */
	private Vector getAllStatsDataTableNames(DatabaseMetaData dbm, Connection cn) throws java.sql.SQLException, java.io.IOException
	{	
		// The two keys are 18 and 19 characters long.
		String statsDataKey="statsDataTableName";
		String stringDataKey="stringDataTableName";
		String tableName="";
		String val="";
		Vector tableNames=new Vector();
		Vector tableNames1=new Vector();
		BufferedReader br=null;


		br = new BufferedReader(new InputStreamReader(CommonUtil.openFile(new File(tableNamesFile))));
		while((tableName=br.readLine())!=null)
		{
			int index=tableName.indexOf(statsDataKey);
			if (index==-1)
			{
				index=tableName.indexOf(stringDataKey);
				// For stringDataTableName the offset becomes position + 18 + 1 = position + 19,
				// which lands just past that key, the same as the branch below does for
				// statsDataTableName.
				index=(index==-1)?-1:(index+statsDataKey.length()+1);
			}
			else
			{
				index+=statsDataKey.length();
			}
			if (index!=-1)
			{
				tableName=tableName.substring(index);
				// Takes the text after the first quote up to, but not including, the final
				// character, then cuts at any further quote. So `="ABC"` gives ABC and `="ABC" x`
				// gives ABC.
				val=tableName.substring(tableName.indexOf("\"")+1,tableName.length()-1);
				if (val.indexOf("\"")!=-1)
				{
					val=val.substring(0,val.indexOf("\""));
				}
				if (!tableNames.contains(val))
				{
					tableNames.addElement(val);
				}
			}
		}
		br.close();
		// Entries containing '%' are prefix patterns that are expanded against `dbtables` below.
		tableNames.add("STATSDATA%");
		tableNames.add("STRINGDATA%");
		//To get the names of all statsDataTables 
		try
		{
			Statement statement=cn.createStatement();

			// When a StatsTables table exists, every TableName value in it is added without
			// removing duplicates.
			if (dbtables.contains("statstables"))
			{
				ResultSet res=statement.executeQuery("select TableName from StatsTables");
				while(res.next())
				{
					tableNames.addElement(res.getString(1));
				}
				res.close();
			}
			statement.close();
		}
		catch (Exception e)
		{
			throw e;
		}

		String tabName;
		// Pattern entries expand, with case ignored, to upper-cased table names, e.g. "STATSDATA%"
		// turns "statsdata8_1" into "STATSDATA8_1". Plain names are kept as given, so the same
		// table can appear twice.
		for (int i=0;i<tableNames.size();i++)
		{
			tabName=(String)tableNames.elementAt(i);
			if (tabName.indexOf('%') >-1 )
			{
				String prefix=tabName.substring(0,tabName.indexOf('%'));
				for (Enumeration enum_tab=dbtables.elements();enum_tab.hasMoreElements();)
				{
					String tab=(String)enum_tab.nextElement();
					tab=tab.toUpperCase();
					if (tab.startsWith(prefix.toUpperCase()))
					{
						tableNames1.addElement(tab);
					}
				}
			}
			else
			{
				tableNames1.addElement(tabName);
			}

		}
		return tableNames1;
	}

	/**
	 * Only the first URL found, in unspecified order, that contains "mysql" after position 0
	 * triggers `CreateWebNmsDB` with CREATE_DB true. It runs before any connection is opened.
	 */
	private void startDemon() {
		// Starts the MySQL daemon for the first MySQL URL, if any
		String dburl = null;
		for (Enumeration e1=urlTable.elements();e1.hasMoreElements();)
		{
			dburl = (String)e1.nextElement();
			if(dburl.indexOf("mysql") >0) {
			CreateWebNmsDB.main(new String[]{"NMS_HOME",ROOT_DIR, "URL", dburl, "CREATE_DB", "true"});
			break;
			}
		}
	}

	/**
	 * "table" prints the fixed "drop table " message; any other type builds the key "drop <type> "
	 * and looks it up through `NmsUtil.GetString`.
	 */
	private void print(String objectType, String objectName) {
		if(objectType.equals("table"))
			System.out.println(new StringBuffer().append(NmsUtil.GetString("drop table ")).append(" ").append(objectName).append(" ").append(NmsUtil.GetString("accomplished ")).toString());
		else 
			System.out.println(new StringBuffer().append(NmsUtil.GetString(new StringBuffer().append("drop ").append(objectType).append(" ").toString())).append(" ").append(objectName).append(" ").append(NmsUtil.GetString("accomplished ")).toString());
	}

}
