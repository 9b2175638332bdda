/*
 * Restores database tables from a zipped backup through a command-line entry point. `main` loads
 * the connection settings and finds the backup file after the FILE argument. It then unpacks the
 * archive into `.tmp` and `.xml` files beside it. `readTableNamesFromConfFile` fills the static
 * table lists from TablesToRestore.conf and the `.xml` file. `doRestore` connects, stops if a
 * backend server answers, then drops and recreates the tables and runs each `<STMT>` block of the
 * `.tmp` file, logging failed statements. These steps share static fields, so they must run in
 * exactly that order.
 */
package jdbc;

import com.adventnet.nms.protocol.NmsPDU;
import com.adventnet.nms.store.relational.ConnectionAuthenticationInterface;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FrameworkAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static fields are filled by `main` and the static readers before any instance method reads them,
 * so a single instance per run does the work.
 */
public class RestoreBackup {
    /**
     * True when at least one TablesToRestore.conf entry says TABLES="LISTED" and no later entry
     * says ALL. `doRestore` then replays only the blocks of the listed tables.
     */
    private static boolean custom = false;
    private RestoreBackup restore = null;
    /**
     * All four tables come from the same parser, so they share keys. `main` replaces these empty
     * initial tables with the parser's tables.
     */
    private static Hashtable urlTable 	   = new Hashtable();
    private static Hashtable driverNameTable = new Hashtable();
    private static Hashtable passwordTable = new Hashtable();
    private static Hashtable userNameTable = new Hashtable();
    /**
     * Table names in restore order. `dropTables` walks the list backwards and the listed-tables
     * restore walks it forwards. Dynamic table names are appended at the end.
     */
    private static Vector restoretables = new Vector();
    private static String rootDir = null;
    /**
     * One create statement per dynamic table, built from the `.xml` file's Name and Fields
     * attributes, in the same order the names were appended to `restoretables`.
     */
    private static Vector createSch = new Vector();

    /**
     * Volatile because the spinner thread polls this flag while the main thread sets it once the
     * restore finishes.
     */
    private volatile boolean chk = false;
    private static boolean dynTab = false;
    private static String backupHome = null;
    private PrintStream logout = null;
    private File logfile = null;
    private String logfilename = null;

    /**
     * Taken from the Name attribute of the DATABASE node in the `.xml` file. `curDatabase` is set
     * from the live connection's product name.
     */
    private static String oldDatabase = null;
    private String curDatabase = null;

    /**
     * Console spinner that runs until the owning restore sets `chk`, then prints the success
     * message and ends.
     */
    static class PrintAnimate extends Thread
    {
        private final RestoreBackup restoreBackup;

        PrintAnimate(RestoreBackup restoreBackup)
        {
            this.restoreBackup = restoreBackup;
        }

        public void run()
        {
            int s = 0;
            char prot[] = {'|', '/', '-', '\\'};

            // Each pass prints a backspace and the next of the four characters, so the new
            // character overwrites the old one. The index wraps from 3 back to 0, and the thread
            // sleeps 75 ms between passes. Exceptions are swallowed so the spinner keeps going.
            while (true)
            {
                System.out.print("\b" + prot[s]);
                s++;
                if (s > 3)
                    s = 0;
                try
                {
                    if (restoreBackup.chk == false)
                        Thread.sleep(75);
                    else
                    {
                        System.out.println("\b O.K. \n\nRestoring is Successfully completed.\n");
                        break;
                    }
                }
                catch (InterruptedException e)
                {
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Starts the spinner and returns at once, so the caller's replay runs alongside it.
     */
    private void startAnimate()
    {
        System.out.print("\n\nPlease wait ! Restoring in Progress.....................  ");

        PrintAnimate printAnimate = new PrintAnimate(this);
        // `PrintAnimate` is itself a Thread but is passed here as the Runnable of a new Thread;
        // starting `t1` calls its `run`.
        Thread t1 = new Thread(printAnimate);
        t1.start();
    }

    private void setLogFileName(String fileName)
    {
        logfilename = fileName;
    }

    /**
     * Starts the database through CreateWebNmsDB when a MySQL URL is configured.
     */
    private void startDemon()
    {
        Enumeration enumeration = urlTable.elements();
        while (enumeration.hasMoreElements())
        {
            String url = (String) enumeration.nextElement();
            if (url.indexOf("mysql") > 0)
            {
                // Here we start the demon.
                CreateWebNmsDB.main(new String[]{"NMS_HOME", rootDir, "URL", url, "CREATE_DB", "true"});
                break;
            }
        }
    }

    private boolean isStartMysql = false;
    /**
     * Runs the restore in a fixed order: open the log, connect, refuse if a server answers, drop
     * tables, recreate the schema, create dynamic tables, start the spinner, replay statements.
     * Connection, file and schema failures end the process with status 1.
     */
    private void doRestore(String restoreFile)
    {
        RelationalUtil.init(null);

        String backupFilesName = rootDir + "/backup";
        File backupFiles = new File(backupFilesName);

        // The log name is built from the backup file name given to `main`. For the argument
        // "nightly.zip" the log is rootDir/backup/nightly.zip_restore.log.
        logfile = new File(rootDir + "/" + "backup" + "/" + logfilename + "_restore.log");

        try
        {
            // The backup directory must exist before `createNewFile`, or creating the log fails.
            if (backupFiles.exists() != true)
                backupFiles.mkdir();

            logfile.createNewFile();
            logout = new PrintStream(new FileOutputStream(logfile));
        }
        catch (Exception e)
        {
            System.out.println(" Exception while create log file.");
            e.printStackTrace();
            // `putLog` writes to `logout` for every failed statement, so the run cannot go on
            // without the log.
            System.exit(1);
        }
        logout.println("********************************************************************");
        logout.println("            Restore Error Log Messages ");
        logout.println("\n   Date  : " + Calendar.getInstance().getTime());
        logout.println("\n********************************************************************");

        Statement stmt = null;
        {
            String classname = null;
            String url = null;
            String userName = null;
            String password = null;

            try
            {
                // Each pass overwrites the four values, so the connection uses whichever key the
                // enumeration returns last. With a single configured database, that is its
                // settings.
                Enumeration enumeration = driverNameTable.keys();
                while (enumeration.hasMoreElements())
                {
                    String key = (String) enumeration.nextElement();
                    classname = (String) driverNameTable.get(key.trim());
                    url = (String) urlTable.get(key);
                    userName = (String) userNameTable.get(key);
                    password = (String) passwordTable.get(key);
                }

                // Called before `getConnection`, so any database start-up through CreateWebNmsDB
                // happens before the connection attempt.
                startDemon();

                try
                {
                    // A failure here is only printed. `getConnection` then throws SQLException if
                    // no driver accepts the URL, and the outer handler exits.
                    Class.forName(classname); // Activate Driver
                }
                catch (Exception e)
                {
                    System.err.println("RestoreBackup exception" + e);
                    e.printStackTrace();
                }
                Connection connection = DriverManager.getConnection(url, userName, password);
            
                NmsUtil.setAIM_ROOT(rootDir);
                Properties prop = NmsUtil.loadInterfacesList();
                String connectionInterfaceName = prop.getProperty("ConnectionAuthInterface");
                stmt = connection.createStatement();
                // The optional authenticator class is named by ConnectionAuthInterface in the
                // interfaces list. If it fails to load or authenticate, the error is printed and
                // the restore carries on with the connection as is.
                if (connectionInterfaceName != null)
                {
                    ConnectionAuthenticationInterface conauthenticator;
                    try
                    {
                        conauthenticator = (ConnectionAuthenticationInterface) Class.forName(connectionInterfaceName).newInstance();
                        conauthenticator.authenticateConnection(connection);
                    }
                    catch (Exception e)
                    {
                        System.err.println("Exception in executing Connection Authentication Interface " + e);
                    }
                }
                // With auto-commit on, each executed statement is committed by itself, so one
                // failing `<STMT>` does not undo the ones before it.
                connection.setAutoCommit(true);
                curDatabase = connection.getMetaData().getDatabaseProductName();
		
		// This check comes before any drop, so a running server leaves the tables untouched. The
		// extracted `.tmp` file is deleted and the process exits.
		if(isServerRunning(connection))
		{
		    new File(restoreFile).delete();
		    System.out.println(NmsUtil.GetString("WebNMS Server is running. Kindly restore the database after the WebNMS server is Shutdown."));
		    logout.println("WebNMS Server is running. Kindly restore the database after the WebNMS server is Shutdown.");
		    System.exit(1);
		}
            }
            catch (SQLException sqle)
            {
                System.err.println("SQLException: While getting database connection" + sqle.getMessage());
                sqle.printStackTrace();
                System.exit(1);
            }

            File inFile = null;
            String tableName = "";

            try
            {	
                inFile = new File(restoreFile);
            }
            catch (Exception e)
            {
                System.err.println("FileReader Exception" + e);
            }

            try
            {
                if (custom)
                {
                    System.out.print("\n\n\nPlease wait ! Trying to drop configured tables.....\n\n\n");
                    // Drops the tables in `restoretables`, then rebuilds the whole schema through
                    // CreateSchema, which is given `PureUtils.rootDir` rather than this class's
                    // `rootDir`.
                    dropTables(stmt);

                    System.out.println("\n\n\nPlease wait ! Trying to Create Configured tables.....\n\n\n");
                    CreateSchema.main(new String[]{"NMS_HOME", PureUtils.rootDir});

                    if (dynTab)
                        createDynamicTab(stmt);

                    startAnimate();

                    BufferedReader ds = null;
                    for (Enumeration i = restoretables.elements(); i.hasMoreElements();)
                    {
                        tableName = (String) i.nextElement();

                        String startTableTagName = "<" + tableName + ">";
                        String endTableTagName   = "</" + tableName + ">";

                        // The backup file is reopened for every listed table. Each table's block
                        // is therefore found by a full scan, and tables are restored in list
                        // order, not file order.
                        ds = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
                        String line = null;

                        while ((line = ds.readLine()) != null)
                        {
                            if ((line.trim().equals("")) || (line.startsWith("#")) || (line.startsWith("<BACKUP-DATA>")) || (line.startsWith("</BACKUP-DATA>")))
                                continue;

                            // Skips lines until one starts with this table's open tag. Blocks of
                            // other tables are passed over line by line.
                            if (!line.startsWith(startTableTagName))
                                continue;
                        
                            // Reads up to a line exactly equal to the close tag. If the file ends
                            // first, `readLine` returns null and the `equals` call throws
                            // NullPointerException, which the outer handler prints before exiting.
                            while (!(line = ds.readLine()).equals(endTableTagName))
                            {
                                if (line.trim().equals("<STMT>"))
                                {
                                    // Statement lines are joined with no separator. "insert into
                                    // T" followed by "values (1)" becomes "insert into Tvalues
                                    // (1)", so each line must carry its own spacing.
                                    String dataString = "";
                                    while (!(line = ds.readLine()).equals("</STMT>"))
                                        dataString += line;

                                    try
                                    {
                                        stmt.execute(dataString);
                                    }
                                    catch (Exception e)
                                    {
										// A failing statement is logged with its text and the loop
										// goes on with the next `<STMT>`.
										putLog(e.getMessage(), dataString);
                                    }
                                }
                            }
                        }
                        ds.close();
                    }
                }
                else
                {
                    System.out.print("\n\n\nPlease wait ! Trying to drop ALL tables.....\n\n\n");
                    dropTables(stmt);

                    System.out.println("\n\n\nPlease wait ! Trying to Create tables.....\n\n\n");
                    CreateSchema.main(new String[]{"NMS_HOME", PureUtils.rootDir});

                    if (dynTab)
                        createDynamicTab(stmt);

                    startAnimate();
                
                    restoreAllRecords(inFile, stmt);
                }
                // Setting the flag makes the spinner print the success message and stop. The log
                // is closed only after every statement has run.
                chk = true;
	        logout.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.exit(1);
            }
            try
            {
                if (stmt != null) stmt.close();
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Checks for the failover table by running a select on it. Any exception means the table is
     * treated as absent. A failure while closing also returns false, replacing the earlier true.
     */
    private boolean checkForBEFailOverTablePresent(Connection connection)
    {
	String query = "select * from BEFailOver";
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	try
	{
	    pstmt = connection.prepareStatement(query);
	    rs = pstmt.executeQuery();
	    return true;
	}
	catch(Exception e)
	{
	    return false;
	}
	finally
	{
	    try
	    {
		if(pstmt != null)
		    pstmt.close();
		if(rs != null)
		    rs.close();
	    }
	    catch(Exception e)
	    {
		return false;
	    }
	}
    }
    
    private boolean isServerRunning(Connection connection)
    {
	// Without the failover table no server address is known, so the server is treated as stopped.
	if(!checkForBEFailOverTablePresent(connection))
	    return false;
	// The primary is tried first and the standby second. If several rows match a role, the last
	// row read supplies the address and port.
	String query1 = "select HOSTADDRESS,NMSBEPORT from BEFailOver where "+RelationalUtil.getAlias("SERVERROLE")+" = 'PRIMARY'";
	String query2 = "select HOSTADDRESS,NMSBEPORT from BEFailOver where "+RelationalUtil.getAlias("SERVERROLE")+" = 'STANDBY'";
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	int portval = 0;
	String hostaddress = null;
	try
	{
	    pstmt = connection.prepareStatement(query1);
	    rs = pstmt.executeQuery();
	    while(rs.next())
	    {
		hostaddress = rs.getString(1);
		portval = rs.getInt(2);
	    }
	}
	catch(SQLException sqle)
	{
	    sqle.printStackTrace();
	}
	finally
	{
	    try
	    {
		if(pstmt != null)
		    pstmt.close();
		if(rs != null)
		    rs.close();
	    }
	    catch(Exception e){}
	}    
	// With no matching row the address stays null and the port 0. The socket connect in
	// `checkForRunning` then fails, and that counts as not running.
	if(checkForRunning(hostaddress,portval))
	    return true;
	hostaddress = null;
	portval = 0;
	try
	{
	    pstmt = connection.prepareStatement(query2);
	    rs = pstmt.executeQuery();
	    while(rs.next())
	    {
		hostaddress = rs.getString(1);
		portval = rs.getInt(2);
	    }
	}
	catch(SQLException sqle)
	{
	    sqle.printStackTrace();
	}
	finally
	{
	    try
	    {
		if(pstmt != null)
		    pstmt.close();
		if(rs != null)
		    rs.close();
	    }
	    catch(Exception e){}
	}    
	return checkForRunning(hostaddress,portval);
    }
    
    /**
     * Sends an integer request wrapped in a NmsPDU to the given host and port. Only a UTF reply
     * equal to "BE" reports the server as running. Connection failures, I/O errors and any other
     * reply return false.
     */
    private boolean checkForRunning(String hostaddress,int portval)
    {
	Socket socket = null;
	ByteArrayOutputStream out = null;
	DataOutputStream dout = null;
	try
	{
	    out = new ByteArrayOutputStream();
	    dout = new DataOutputStream(out);
	    dout.writeInt(804); // request code sent to the server
	    NmsPDU pdu = new NmsPDU("GENERIC_ID", "1", out.toByteArray());
	    socket = new Socket(hostaddress,portval);
	    sendPdu(socket,pdu);
	    String response = receiveDataFromServer(socket);
	    if(response.equals("BE"))
		return true;
	}
	catch(Exception e){}
	finally
	{
	    try
	    {
		if(socket != null)
		    socket.close();
		if(out != null)
		    out.close();
		if(dout != null)
		    dout.close();
	    }
	    catch(Exception ee){}
	}
	return false;
    }
    
    /**
     * Frames the serialized PDU as a 4-byte big-endian length followed by the bytes. A 120-byte
     * PDU goes out as 124 bytes, and an empty serialization sends nothing.
     */
    private void sendPdu(Socket socket,NmsPDU pdu)throws Exception
    {
	byte[] realData = NmsPDU.serializeNmsPDU(pdu);
	DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
	int length = realData.length;
	if(length > 0)
	{
	    dout.writeInt(length);
	    dout.write(realData,0,realData.length);
	    dout.flush();
	}
    }
    
    /**
     * Reads one reply in the same framing: length, PDU bytes, then from the PDU payload a leading
     * int that is skipped and a UTF string that is returned.
     */
    private String receiveDataFromServer(Socket socket)throws Exception
    {
	DataInputStream din= new DataInputStream(socket.getInputStream());
	byte[] realData = null;
	// wait until the server's reply arrives
	while(din.available() <=0){}
	int packetLength = din.readInt();
	realData = new byte[packetLength];
	din.readFully(realData);
	
	NmsPDU pdu = NmsPDU.deSerializeNmsPDU(realData);
	ByteArrayInputStream bais = new ByteArrayInputStream(pdu.data);
	DataInputStream in = new DataInputStream(bais);
	in.readInt();
	return in.readUTF();
    }
    
    /**
     * Runs each stored create statement. If one fails, STATSDATA and STRINGDATA tables are retried
     * with the column list of the matching block in DatabaseSchema.conf. Any other failure only
     * prints a message.
     */
    private void createDynamicTab(Statement stmt)
    {
        String tableName = null;
        Enumeration enu = createSch.elements();

        while (enu.hasMoreElements())
        {
            String createStatement = (String) enu.nextElement();
            try
            {
                StringTokenizer st = new StringTokenizer(createStatement);

                st.nextElement();
                st.nextElement();
                // The third token is the table name. "create table Stats_1 (ID INT)" gives
                // "Stats_1", which the retry in the handler below reuses.
                tableName = (String) st.nextElement();
                stmt.executeUpdate(createStatement);
                System.out.println("Created table " + tableName);
            }
            catch (Exception e)
            {
                if (createStatement.indexOf("STATSDATA") != -1)
                {
                    String createDynamicStatement = null;
                    try
                    {
                        createDynamicStatement = parseAndGetCreateStringForDynTable("STATS");
                        // The template's column list is placed after the dynamic table's name. For
                        // "Stats_1" and a STATS block of "create table X (ID INT)" this gives
                        // "create table Stats_1 (ID INT)".
                        createDynamicStatement = "create table " + tableName + " " + createDynamicStatement.substring(createDynamicStatement.indexOf("("));

                        stmt.executeUpdate(createDynamicStatement);
                        System.out.println("Created table " + tableName);
                    }
                    catch (Exception ex)
                    {
                        // Reached when the template is missing or unreadable, or the retried
                        // create fails. Only a message is printed and the next table is tried.
                        getAndCreateDynamicTables(tableName, createDynamicStatement, stmt);
                    }
                }
                else if (createStatement.indexOf("STRINGDATA") != -1)
                {
                    String createDynamicStatement = null;
                    try
                    {
                        createDynamicStatement = parseAndGetCreateStringForDynTable("STRING");
                        createDynamicStatement = "create table " + tableName + " " + createDynamicStatement.substring(createDynamicStatement.indexOf("("));
                        stmt.executeUpdate(createDynamicStatement);
                        System.out.println("Created table " + tableName);
                    }
                    catch (Exception ex)
                    {
                        getAndCreateDynamicTables(tableName, createDynamicStatement, stmt);
                    }
                }
                else
                {
                    getAndCreateDynamicTables(tableName, createStatement, stmt);
                }
            }
        }
    }

    /**
     * Prints that the table could not be created. The remaining tables are still processed.
     */
    private void getAndCreateDynamicTables(String tableName, String createStatement, Statement stmt)
    {
		System.err.println("Restore across the database detected. Unable to create the table " + tableName + ".");
	}

    /**
     * Joins every line between lines exactly equal to `<tagName>` and `</tagName>`, with no
     * trimming, and returns the text from the first "(" onward. If the tag never appears,
     * `substring(-1)` throws StringIndexOutOfBoundsException to the caller.
     */
    private String parseAndGetCreateStringForDynTable(String tagName)
    {
        String createDynamicTab = "";
        BufferedReader ds = null;
        String schemaFile = "";

        String startTableTagName = "<" + tagName + ">";
        String endTableTagName = "</" + tagName + ">";

        try
        {
            schemaFile = rootDir + "/conf/DatabaseSchema.conf";
            ds = new BufferedReader(new FileReader(schemaFile));
            String line = "";
            createDynamicTab = "";
            while ((line = ds.readLine()) != null)
            {
                if (!line.equals(startTableTagName))
                    continue;

                // Lines are joined with no separator, as in the statement replay. Several blocks
                // with the same tag are joined together.
                while (!(line = ds.readLine()).equals(endTableTagName))
                    createDynamicTab += line;
            }
            createDynamicTab = createDynamicTab.substring(createDynamicTab.indexOf("("));
            return createDynamicTab;
        }
        catch (IOException ioe)
        {
            NmsLogMgr.POLLERR.fail("IOException while reading the file " + schemaFile, ioe);
        }
        finally
        {
            try
            {
                if (ds != null) ds.close();
            }
            catch (Exception e)
            {
            }
        }
        // Reached after an IOException. The caller's `substring` on the null result then throws,
        // which sends it to its fallback message.
        return null;
    }

    /**
     * Drops tables from the end of `restoretables`, so appended dynamic tables go first. An
     * SQLException on a drop is reported as a missing table and the next drop is still tried.
     */
    private void dropTables(Statement stmt)
    {
        String tableName = null;
        try
        {
            for (int i = restoretables.size() - 1; i >= 0; i--)
            {
                tableName = (String) restoretables.elementAt(i);
                String dropst = "drop table " + tableName;
                try
                {
                    stmt.executeUpdate(dropst);
                    System.out.println(dropst + " accomplished ");
                }
                catch (SQLException sqle)
                {
                    System.out.println(tableName + " doesn't exist.");
                    continue;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs every `<STMT>` block in the file, whatever table tags surround it. Here the open tag
     * must fill the whole line exactly, while the listed-tables path compares a trimmed line.
     */
    private void restoreAllRecords(File inFile, Statement stmt) throws IOException
    {
        BufferedReader ds = null;
        FileInputStream is = null;
        String line = null;
        String dataString = "";
        try
        {
            is = new FileInputStream(inFile);
            ds = new BufferedReader(new InputStreamReader(is));

            while ((line = ds.readLine()) != null)
            {
                if ((line.trim().equals("")) || (line.startsWith("#")))
                    continue;
                
                if (line.equals("<STMT>"))
                {
                    dataString = "";
                    // A file that ends before `</STMT>` makes `readLine` return null. The
                    // resulting NullPointerException reaches the handler below, which exits.
                    while (!(line = ds.readLine()).equals("</STMT>"))
                        dataString += line;

                    try
                    {
                        stmt.execute(dataString);
                    }
                    catch (Exception e)
                    {
						putLog(e.getMessage(), dataString);
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("\n");
            e.printStackTrace();
            System.exit(1);
        }
        finally
        {
            if (ds != null) ds.close();
            if (is != null) is.close();
        }
    }

    /**
     * Flushes after each entry, so logged failures stay in the file even if the process exits
     * later.
     */
    private void putLog(String message, String dataString)
    {
		logout.println("\n\nException While inserting data.");
        logout.println("\n\nReason : " + message);
        logout.println("\n\nInsertString : " + dataString + "\n\n");
        logout.println("-----------------------------------------------------------------------");
        logout.flush();
	}

    private static void usage()
    {
        System.out.println(" Usage : java RestoreBackup  [Backup File]");
        System.exit(1);
    }

    /**
     * Reads backupHome/TablesToRestore.conf and sets `custom`, `dynTab` and `restoretables`.
     * Comment nodes are skipped. LISTED entries add their TABLE_NAMES, an ALL entry stops the
     * scan, and any other TABLES value exits. Afterwards the extracted `.xml` file is deleted.
     */
    private static void readTableNamesFromConfFile(String restoreFile)
    {
        String tablesToRestoreFile = backupHome + "/" + "TablesToRestore.conf";
        XMLDataReader xmlDataReader = new XMLDataReader(tablesToRestoreFile, false);
        String tableNames = null;
        Vector rootList = xmlDataReader.getRootChildNodes();

        boolean flag = true;
        for (Enumeration e = rootList.elements(); e.hasMoreElements();)
        {
            XMLNode childNode = (XMLNode) e.nextElement();
            if (childNode.getNodeType() == XMLNode.COMMENT)
                continue;

            String dynTables = (String) childNode.getAttribute("DYNAMIC_TABLES");
            if ((dynTables != null) && (dynTables.trim().equalsIgnoreCase("true")))
            {
                dynTab = true;
            }

            // A node without a TABLES attribute leaves `tObj` null, and the call throws
            // NullPointerException out of `main`.
            String tObj = (String) childNode.getAttribute("TABLES");
            if (tObj.equalsIgnoreCase("LISTED"))
            {
                // The first entry sets the list and later LISTED entries append with a comma.
                // "A,B" followed by "C" gives "A,B,C".
                if (flag)
                    tableNames = (String) childNode.getAttribute("TABLE_NAMES");
                else
                    tableNames += ("," + (String) childNode.getAttribute("TABLE_NAMES"));

                custom = true;
            }
            else if (tObj.equalsIgnoreCase("ALL"))
            {
                custom = false;
                dynTab = true;
                break;
            }
            else
            {
                System.err.println(" TablesToRestore.conf contains invalid entry for TABLES  --> "+tObj+". Please correct this and try again.");
                System.exit(1);
            }
            flag = false;
        }

        if (custom)
        {
            StringTokenizer st = null;
            int s = 0;
            try
            {
                st = new StringTokenizer(tableNames, ",");
                // `countTokens` counts only the tokens still unread, so the loop ends when none
                // remain while `s` stays 0. "A, B" yields "A" and " B", and `trim` turns these
                // into "A" and "B".
                while (s < st.countTokens())
                    restoretables.addElement((st.nextToken()).trim());
            }
            catch (Exception e)
            {
                // A missing TABLE_NAMES makes the tokenizer throw. If dynamic tables are enabled
                // the error is ignored and only the dynamic tables are restored. Otherwise both
                // extracted files are deleted and the process exits.
                if (!dynTab)
                {
                    System.err.println("Exception while reading Listed table Names. Please verify the TablesToRestore.conf file. Exception : " + e.getMessage());
                    new File(restoreFile + ".xml").delete();
                    new File(restoreFile + ".tmp").delete();
                    System.exit(1);
                }
            }
        }
        else
        {
            // Restores every table that DatabaseSchema.conf drops, in file order.
            restoretables = getAllTableNamesFromDatabaseSchema();
        }
        if (dynTab)
        {
            getDynamicTableNameAndSchema(restoreFile);
        }
        // The `.xml` file is no longer needed once the dynamic schema has been read. The `.tmp`
        // file is kept for `doRestore`.
        new File(restoreFile + ".xml").delete();
    }

    /**
     * Reads the `.xml` extracted from the backup. A DATABASE node (any case) records the old
     * database name, a node named exactly DB-TYPES is skipped, and every other node becomes a
     * table. Name="Stats_1" with Fields="(ID INT)" gives "create table Stats_1 (ID INT)".
     */
    private static void getDynamicTableNameAndSchema(String restoreFile)
    {
        String dynamicTabFile = restoreFile + ".xml";
        XMLDataReader xmlDataReader = new XMLDataReader(dynamicTabFile, false);
        String createSchema = null;
        Vector rootList = xmlDataReader.getRootChildNodes();

        for (Enumeration e = rootList.elements(); e.hasMoreElements();)
        {
            XMLNode childNode = (XMLNode) e.nextElement();
            if (childNode.getNodeName().equalsIgnoreCase("DATABASE"))
            {
                oldDatabase = (String) childNode.getAttribute("Name");
            }
            else if (childNode.getNodeName().equals("DB-TYPES"))
            {
                continue;
            }
            else
            {
                String tObj = (String) childNode.getAttribute("Name");
                restoretables.addElement(tObj);
                createSchema = "create table " + tObj + " " + childNode.getAttribute("Fields");
                createSch.addElement(createSchema);
            }
        }
    }

    /**
     * Collects the third token of each trimmed line starting with "drop table", so "drop table
     * Alert" yields "Alert". Any read failure exits the process.
     */
    private static Vector getAllTableNamesFromDatabaseSchema()
    {
        String line = null;
        BufferedReader reader = null;
        FileInputStream fr = null;

        Vector dropTabList = new Vector();

        try
        {
            File inFile = new File(rootDir + "/" + "conf" + "/" + "DatabaseSchema.conf");

            fr = new FileInputStream(inFile);
            reader = new BufferedReader(new InputStreamReader(fr));

            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.startsWith("drop table"))
                {
                    StringTokenizer st = new StringTokenizer(line);
                    st.nextToken();
                    st.nextToken();
                    dropTabList.addElement(st.nextToken());
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("Exception while reading the table names of DatabaseSchema.conf. Please verify the file. Exception : " + e);
            System.exit(1);
        }
        finally
        {
            try
            {
                fr.close();
                reader.close();
            }
            catch (Exception ex)
            {
            }
        }
        return dropTabList;
    }

    /**
     * The backup must be a regular file or the process exits. Entry names come from the file
     * name's text before its first dot. "/b/nightly.zip" gives entries "nightly" and
     * "nightly.xml", written to "/b/nightly.zip.tmp" and "/b/nightly.zip.xml".
     */
    private void deCompressData(String restoreFileName)
    {
        try
        {
            File file = new File(restoreFileName);
            if (!file.isFile())
            {
                System.out.println("Backup File does't exist. Please verify the file name.");
                System.exit(1);
            }
            File tmpFile = new File(restoreFileName + ".tmp");
            tmpFile.createNewFile();

            File xmlFile = new File(restoreFileName + ".xml");
            xmlFile.createNewFile();

            String nameStr = restoreFileName.substring(restoreFileName.lastIndexOf("/") + 1).trim();
            StringTokenizer st = new StringTokenizer(nameStr, ".");
            nameStr = st.nextToken();
            ZipEntry tmpEntry = new ZipEntry(nameStr);
            ZipEntry xmlEntry = new ZipEntry(nameStr + ".xml");
            unZip(tmpEntry, file, tmpFile);
            unZip(xmlEntry, file, xmlFile);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Copies one entry of the archive into `destFile`. The archive is closed by
     * try-with-resources. On IOException the partly written file is deleted and the process exits.
     */
    public void unZip(ZipEntry entry, File archive, File destFile)
    {
        try (ZipFile zipfile = new ZipFile(archive))
        {
            BufferedInputStream bis = null;
            if (!entry.isDirectory())
            {
                bis = new BufferedInputStream(zipfile.getInputStream(entry));
                readZipAndUnzip(bis, destFile);
                bis.close();
            }
        }
        catch (IOException ie)
        {
            System.out.println("Unable to decompress data. File may be modified.");
            ie.printStackTrace();
			destFile.delete();
            System.exit(1);
        }
    }

    /**
     * Copies in chunks of up to 1024 bytes until `read` returns -1, overwriting `file`. The output
     * is closed even if a read fails.
     */
    private void readZipAndUnzip(BufferedInputStream in, File file) throws IOException
    {
        FileOutputStream out = new FileOutputStream(file);
        byte[] buff = null;
        int len = -1;
        try
        {
            while (true)
            {
                buff = new byte[1024];
                len = in.read(buff);
                if (len < 0) break;
                out.write(buff, 0, len);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * At least two arguments are required, for example "FILE nightly.zip". A failure to read the
     * server parameters is only printed, so the restore still proceeds.
     */
    public static void main(String argv[])
    {
        try
        {
            NmsUtil.readServerParams();
            FrameworkAPI.initializeResourceBundle();
        }
        catch (Exception e)
        {
            System.out.println("Error occured while reading server parameters  :" + e);
            e.printStackTrace();
        }

        rootDir = System.getProperty("webnms.rootdir");
        backupHome = System.getProperty("backupHome");
        int argvlen = argv.length;
        if (argvlen <= 1)
            usage();

        RestoreBackup restore = new RestoreBackup();
        String dbParamFile = null;
        DBParamsParser dbParser = null;
        try
        {
            dbParamFile = rootDir + "/" + "conf" + "/" + "database_params.conf";
            dbParser = DBParamsParser.getInstance(new File(dbParamFile));
        }
        catch (Exception ex)
        {
            System.err.println("FileReader Exception" + ex);
            System.exit(1);
        }

        urlTable = dbParser.getURLTable();
        userNameTable = dbParser.getUserNameTable();
        passwordTable = dbParser.getPasswordTable();
        driverNameTable = dbParser.getDriverNameTable();

        String fileName = null;
        // FILE is matched case-insensitively and the next argument is the file name. If FILE
        // appears more than once, the last one wins.
        for (int i = 0; i < argvlen; i++)
        {
            if (argv[i].equalsIgnoreCase("FILE"))
            {
                if (i + 1 < argvlen)
                    fileName = argv[++i];
            }
        }

        if (fileName == null)
            usage();

        // A bare name is looked up under rootDir/backup. A path containing "/" is used as given,
        // and only its last segment names the log.
        if (fileName.indexOf("/") < 0)
        {
            restore.setLogFileName(fileName);
            fileName = rootDir + "/" + "backup" + "/" + fileName;
        }
        else
        {
            restore.setLogFileName(fileName.substring(fileName.lastIndexOf("/") + 1));
        }

        // The order matters: unzip first, then read the table lists (which reads and deletes the
        // `.xml`), then restore from the `.tmp`, which is deleted afterwards.
        restore.deCompressData(fileName);

        readTableNamesFromConfFile(fileName);

        restore.doRestore(fileName + ".tmp");

        try
        {
            new File(fileName + ".tmp").delete();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        CreateWebNmsDB.stopMysqld();
    }
}
