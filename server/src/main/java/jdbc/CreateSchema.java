/*
 * Prepares the application database at startup. It reads database_params.conf and, for a bundled
 * PostgreSQL server, rotates the stored passwords and keeps the server roles in line with them. It
 * then makes sure the database exists on PostgreSQL or MS SQL Server and opens one JDBC connection
 * per module. Last, it runs the CREATE and index statements read from DatabaseSchema.conf. init
 * fixes the order: parameters fill the shared parser, connections fill connectTable, the schema
 * file fills the create and index tables, tables come before indices, and PostgreSQL grants come
 * last. Static fields (super user password, update flags, database name) carry state between
 * methods, and fatal errors end the JVM through exitWebNMS or through handleDBAuthFailure, which
 * shuts the server down.
 */
package jdbc;

import com.adventnet.appmanager.server.framework.AMAutomaticPortChanger;
import com.adventnet.appmanager.server.framework.AMErrorPage;
import com.adventnet.appmanager.server.framework.AMServerStartup;
import com.adventnet.appmanager.server.framework.AMServerStartupFileChecks;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.CustomDBConnectionUtil;
import com.adventnet.appmanager.util.DBSocketConnection;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.StartUtil;
import com.adventnet.nms.store.relational.ConnectionAuthenticationInterface;
import com.adventnet.nms.store.relational.MetaDataInfo;
import com.adventnet.nms.util.CommonUtil;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.security.authorization.Coding;
import com.calvodex.appmanager.plugin.PluginUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Holds per-module state in Hashtables keyed by the module name taken from the configuration; an
 * instance is driven once through init and then closeAllConnections.
 */
public class CreateSchema 
{
	/**
	 * Module name to a Vector of complete CREATE statements, one per BeginCreateSchema block, kept
	 * in file order.
	 */
	private Hashtable create = new Hashtable();
	/**
	 * Module name to a Vector of index statements, one per non-empty line of a BeginIndex block.
	 */
	private Hashtable index = new Hashtable();
	/**
	 * Module name to its open Connection with autocommit on; filled by instantiateConnection and
	 * closed by closeAllConnections.
	 */
	private Hashtable connectTable = new Hashtable();
	/**
	 * Stays null until readDataBaseParams runs; nearly every later step dereferences it, so that
	 * call has to come first.
	 */
	private DBParamsParser parser = null;
	/**
	 * Defaults to true and is replaced by the am.dbport.check value of AMServer.properties when
	 * that key is present.
	 */
	private boolean isBundledPgsql = true;
	/**
	 * Role used for every administrative PostgreSQL connection; managePostgresUser never drops it
	 * and maps a configured DB user of the same name to dbuser.
	 */
	private static String superUser = "postgres";
	/**
	 * Static so createUser, updatePass, dropUser and grantUserPriv all log in with whatever
	 * managePostgresUser last set, which during a rotation is first the old and then the new super
	 * user password.
	 */
	private static String suPass = "";
	/**
	 * Set while scanning pg_user in managePostgresUser; when false afterwards the configured role
	 * is created.
	 */
	private static boolean isDbUserExists = false;
	private static boolean isRoUserExists = false;
	/**
	 * Set by createDataBaseAMDB_MSSQL and read through dbName to name the database in error
	 * messages.
	 */
	private static String databaseName=null;
	/**
	 * One-shot flags raised by updateDataBaseParams_PGSQL after new passwords are written, then
	 * applied and cleared by managePostgresUser.
	 */
	private static boolean update_DBUser = false, update_ROUser = false, update_SUUser = false;

	/**
	 * SQL Server error numbers compared against SQLException.getErrorCode in
	 * handleDBAuthFailure(Exception) to choose the error page text.
	 */
	private static final int MS_LOGIN_FAILED = 18456;
	private static final int MS_LOGIN_PASSWORD_EXPIRED = 18487;
	private static final int MS_LOGIN_FROM_UNTRUSTED_DOMAIN = 18452;
	private static final int MS_CANNOT_OPEN_DB = 4060;
	private static final int MS_CANNOT_CREATE_MDF_LDF_FILE = 5170;
	private static final int MS_CANNOT_FIND_MDF_FILE_PATH = 5120;
	private static final int MS_MDF_OR_LDF_FILE_TRUNCATED = 5125;
	private static final int MS_MDF_OR_LDF_PRIMARY_FILE_MISMATCH = 5173;
	private static final int MS_INVALID_DB_FILE_HEADER = 5172;
	private static final int MS_INCONSISTENCY_DETECTED = 5243;
	private static final int MS_ERROR_WHILE_PROCESSING_LOG = 9004;
	private static final int MS_DB_FILE_CHECKSUM_MISMATCH = 824;

	/**
	 * Prints the accepted switches and exits with status 1, so it never returns to the caller.
	 */
	private static void usage()
	{
		String usage = "java jdbc.CreateSchema [-no_index] [-use_quotes]";
		System.err.println(NmsUtil.GetString("USAGE:") + usage);
		System.exit(1);
	}

	/**
	 * Returns a new object on every call; only the static fields are shared between instances.
	 */
	public static CreateSchema getInstance(){
		return new CreateSchema();
	}

	public void init(final String[] args){
		final int argc = args.length;
		boolean createIndices = true;
		// By default every double quote in schema statements is turned into a space; -use_quotes
		// keeps them.
		boolean ignoreQuotes = true;
		int argn;
		String rootDir = null;

		// The webnms.rootdir property is the default root; an NMS_HOME argument overrides it.
		if (System.getProperty("webnms.rootdir") != null) {
			rootDir = System.getProperty("webnms.rootdir");
		}

		for (argn = 0; argn < argc; argn++) {

			if (args[argn].equals("-no_index")) {
				createIndices = false;
			}
			else if  (args[argn].trim().equals("-use_quotes")){
				ignoreQuotes = false;
			}
			else if (args[argn].trim().equals("NMS_HOME")) {
				// NMS_HOME needs a value after it; its last character is dropped, e.g. "/opt/app/"
				// becomes "/opt/app", and the extra argn++ skips that value.
				final String temp = args[argn + 1].trim();
				rootDir = temp.substring(0, (temp.length() - 1));
				argn++;
			}
			else {
				usage();
			}
		}

		if (argn != argc) {
			usage();
		}

		// Each step depends on the one before: the parser feeds the server check and connections,
		// and tables must exist before indices and grants.
		readDataBaseParams(rootDir);
		checkForDBServerPresence(rootDir);
		instantiateConnection(rootDir);
		readDataBaseSchema(rootDir,ignoreQuotes);
		createTables();
		createIndices(createIndices);

		try{
			// An unset am.dbserver.type throws here, and the catch below only prints it.
			if(System.getProperty("am.dbserver.type").equalsIgnoreCase("pgsql")){
				String OPMAN_HOME = rootDir + File.separator + ".." + File.separator + ".."; // NO I18N
				String OPMAN_STARTUP_FILE = OPMAN_HOME + File.separator + "conf" + File.separator + "OpManager" + File.separator + "OpManagerStartUp.properties"; // NO I18N
				String OLD_OPMAN_STARTUP_FILE = OPMAN_HOME + File.separator + "conf" + File.separator + "OpManagerStartUp.properties"; // NO I18N
				// The install counts as a plugin when either of the two startup properties files
				// exists two levels above rootDir.
				boolean isPlugin = (new File(OPMAN_STARTUP_FILE).exists()) ? true : (new File(OLD_OPMAN_STARTUP_FILE).exists());

				// Grants run for a bundled server, or for a plugin install when the type is pgsql.
				if (isBundledPgsql || (isPlugin && System.getProperty("am.dbserver.type").equalsIgnoreCase("pgsql"))) {
					grantUserPriv(isPlugin);
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		CreateSchema cschema = new CreateSchema();
		cschema.init(args);
		// Reached only when init did not end the JVM; releases every module connection.
		cschema.closeAllConnections();
	}
	
	/**
	 * Rewrites database_params.conf when a stored password lacks its prefix, when an update flag
	 * is set, or when a new crypt key was generated. For example, a DB password "secret" lacks
	 * "APM_DB_", so it is replaced by "APM_DB_" plus 32 alphanumerics, written AES-encrypted, and
	 * the parser is reloaded from the file.
	 */
	private void updateDataBaseParams_PGSQL(File file)
	{
		// Null passwords become "" so the prefix checks below treat them as outdated.
		String dbPass=parser.getPassword()!=null?parser.getPassword().trim():"";
		String roPass=parser.getROPassword()!=null?parser.getROPassword().trim():"";
		String suPass=parser.getSUPassword()!=null?parser.getSUPassword().trim():"";

		boolean isDBUserPassOutdated = !dbPass.startsWith("APM_DB_") || parser.isUpdateDBUser();
		// The read-only and super user passwords are only judged when their user names are
		// configured.
		boolean isROUserPassOutdated = (parser.getROUserName()!=null) && (!roPass.startsWith("APM_RO_") || parser.isUpdateROUser());
		boolean isSUUserPassOutdated = (parser.getSUUserName()!=null) && (!suPass.startsWith("APM_SU_") || parser.isUpdateSUUser());

		if(isDBUserPassOutdated || isROUserPassOutdated || isSUUserPassOutdated || Constants.isNewCryptKeyGenerated())
		{
			StartUtil.printStr("isDBUserPassOutdated ? "+isDBUserPassOutdated+" updateDBUserKey ? "+parser.isUpdateDBUser()+" :: isROUserPassOutdated ? "+isROUserPassOutdated+" :: isSUUserPassOutdated ? "+isSUUserPassOutdated+" :: isNewCryptKeyGenerated ? "+Constants.isNewCryptKeyGenerated()+" :: Hence updating the db password");
			// New DB and read-only values are generated whenever this block runs, but each reaches
			// the file only under its own outdated or new-key condition below.
			dbPass = "APM_DB_" + AMSecurityUtil.getAlphaNumericValue(32); // NO I18N
			roPass = "APM_RO_" + AMSecurityUtil.getAlphaNumericValue(32); // NO I18N

			// A new crypt key invalidates every stored cipher text, so all three roles must be
			// reset on the server.
			if(Constants.isNewCryptKeyGenerated()){
				update_DBUser = true;
				update_ROUser = true;
				update_SUUser = true;
			} else {
				if(isDBUserPassOutdated) {
					update_DBUser = true;
				}
				if(isROUserPassOutdated) {
					update_ROUser = true;
				}
				if(isSUUserPassOutdated) {
					update_SUUser = true;
				}
			}
			// The whole file is rebuilt in memory first, so a read failure leaves it untouched.
			String line = null;
			StringBuffer linesbuffer= new StringBuffer();
			BufferedReader paramsReader=null;
			// AMCryptKey in DB_Crypt.properties is hex text; BASE16_DECODE turns it into the AES
			// key used for all three passwords.
			try (FileReader cryptReader = new FileReader(System.getProperty("webnms.rootdir") + File.separator +".." +File.separator +"conf" + File.separator + "DB_Crypt.properties"))
			{
				paramsReader = new BufferedReader(new FileReader(file));
				
				Properties DB_CryptProps = new Properties();
				DB_CryptProps.load(cryptReader);

				while((line = paramsReader.readLine()) != null)
				{
					// A DB password line is one holding both "password" and "AppModules", outside
					// plugin installs. It becomes "encryptedpassword <cipher>" followed by
					// everything from the character before "AppModules", e.g. "password old
					// AppModules..." turns into "encryptedpassword X AppModules...".
					if(line.indexOf("password") != -1 && line.indexOf("AppModules") != -1 && !PluginUtil.isPlugin()){ // No OutPut
						if(isDBUserPassOutdated || Constants.isNewCryptKeyGenerated()){
							StringBuffer buffer=new StringBuffer();
							String enc_password="";
							try
							{
								enc_password = AMEncryption.encrypt_AES_CBC_withKey(AMEncryption.BASE16_DECODE(DB_CryptProps.getProperty("AMCryptKey").trim()), dbPass);
							}
							catch (Exception ex){
								// Rethrowing sends the failure to the outer catch, which ends the
								// JVM before any write.
								throw ex;
							}
							buffer.append("encryptedpassword "); // No OutPut
							buffer.append(enc_password);
							buffer.append(line.substring(line.indexOf("AppModules")-1,line.length()));
							line=buffer.toString();
						}
					}
					else if(line.startsWith("ro_password=") || line.startsWith("ro_encryptedpassword=")){ // No OutPut
						if(isROUserPassOutdated || Constants.isNewCryptKeyGenerated()){
							StringBuffer buffer=new StringBuffer();
							String ro_enc_password="";
							try{
								ro_enc_password = AMEncryption.encrypt_AES_CBC_withKey(AMEncryption.BASE16_DECODE(DB_CryptProps.getProperty("AMCryptKey").trim()), roPass);
							}catch (Exception ex){
								throw ex;
							}
							buffer.append("ro_encryptedpassword="); // No OutPut
							buffer.append(ro_enc_password);
							line=buffer.toString();
						}
					}
					else if(line.startsWith("su_password=") || line.startsWith("su_encryptedpassword=")){ // No OutPut
						if(isSUUserPassOutdated || Constants.isNewCryptKeyGenerated()){
							// The old super user password is stored in the parser because the
							// server still expects it; managePostgresUser logs in with it before
							// changing it.
							parser.setOldSUPassword(suPass);
							// With the isDataPrePopulationStart system property set to true, the
							// su line is kept as it was.
							if(!Boolean.getBoolean("isDataPrePopulationStart")) {
								suPass = "APM_SU_" + AMSecurityUtil.getAlphaNumericValue(32); // NO I18N
								StringBuffer buffer=new StringBuffer();
								String su_enc_password="";
								try{
									su_enc_password = AMEncryption.encrypt_AES_CBC_withKey(AMEncryption.BASE16_DECODE(DB_CryptProps.getProperty("AMCryptKey").trim()), suPass);
								}catch (Exception ex){
									throw ex;
								}
								buffer.append("su_encryptedpassword=").append(su_enc_password); // No OutPut
								line=buffer.toString();
							}
						}
					}
					else if(line.startsWith("updatedbuser=true")) // No OutPut
					{
						line = "updatedbuser=false"; // No OutPut
					}
					else if(line.startsWith("updaterouser=true")) // No OutPut
					{
						line = "updaterouser=false"; // No OutPut
					}
					else if(line.startsWith("updatesuuser=true")) // No OutPut
					{
						line = "updatesuuser=false"; // No OutPut
					}
					// Every line, changed or not, is re-added with "\n", so the rewritten file
					// ends with a newline.
					linesbuffer.append(line+"\n");
				}
			}
			catch (Exception ex){
				// exitWebNMS ends the JVM, so on this path the file is never written.
				exitWebNMS(NmsUtil.GetString("CreateSchema :: exception while reading database_params.conf or DB_Crypt.properties, database_params.conf left as it was"), ex); //NO I18N
			}
			finally {
				try {
					if(paramsReader != null) {
						paramsReader.close();
					}
				}
				catch (Exception ex){
					ex.printStackTrace();
				}
			}
			
			// Encoded with the platform default charset.
			byte paramsBytes[]=linesbuffer.toString().getBytes();
			
			FileOutputStream fos=null;
			try
			{
				// Opening the stream truncates the file; the new-key flag is cleared only after
				// the full buffer is written.
				fos=new FileOutputStream(file);
				fos.write(paramsBytes);
				Constants.setNewCryptKeyGenerated(false);
				StartUtil.printStr("CreateSchema :: updateDataBaseParams_PGSQL() - db credentials successfully updated in database_params.conf ");
			}
			catch (Exception ex){
				// A failed write is only printed; the reload below still reads whatever the file
				// now holds.
				ex.printStackTrace();
			}
			finally {
				try {
					if(fos != null) {
						fos.close();
					}
				}
				catch (Exception ex){
					ex.printStackTrace();
				}
			}
			
			StartUtil.printStr("CreateSchema :: updateDataBaseParams_PGSQL() - ReInitialzing the DBParamsParser ");
			try
			{
				// Reloading makes later steps use the new passwords; the file is then copied to
				// conf/PGSQL under the working directory, and host details are refreshed.
				parser = DBParamsParser.getLatestInstance(file);
				org.apache.commons.io.FileUtils.copyFile(file, new File(System.getProperty("user.dir") + File.separator+ "conf" + File.separator + "PGSQL" + File.separator+ "database_params.conf"));
				StartUtil.printStr("CreateSchema :: /conf/PGSQL/database_params.props is sucessfully updated  ");
				AMAutomaticPortChanger.updateHostDetails();
			}
			catch (Exception ex){ 
				exitWebNMS(NmsUtil.GetString("CreateSchema :: FileReader IO exception while reading database_params.conf"), ex); //NO I18N
			}
		}
	}

	/**
	 * Builds rootDir/conf/database_params.conf and delegates; creating the File object does not
	 * touch the disk.
	 */
	public void readDataBaseParams(String rootDir)
	{
		File database_params_file = null ;
		try{
			database_params_file = new File(rootDir+"/conf/database_params.conf"); //NO I18N
		}
		catch (Exception ex) {
			exitWebNMS(NmsUtil.GetString("Exception while reading database_params.conf. Please check the file"), ex);
		}
		readDataBaseParams( database_params_file);
	}

	/**
	 * Reads AMServer.properties from the parent conf directory to decide whether the PostgreSQL
	 * server is bundled; a failure there is printed and the default true is kept.
	 */
	public DBParamsParser readDataBaseParams(File database_params_file)
	{
		try{
			try (FileInputStream amServerIn = new FileInputStream(System.getProperty("webnms.rootdir") + File.separator +".." +File.separator +"conf" + File.separator + "AMServer.properties")){ //NO I18N
				Properties props = new Properties();
				props.load(amServerIn);
				if(props.getProperty("am.dbport.check") != null){ //NO I18N
					isBundledPgsql = Boolean.parseBoolean(props.getProperty("am.dbport.check").trim()); //NO I18N
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}

			parser=DBParamsParser.getLatestInstance(database_params_file);
			// The type is PGSQL only when the URL contains "jdbc:postgresql:"; any other URL is
			// reported as MSSQL.
			StartUtil.printStr("Plugin : "+PluginUtil.isPlugin()+" :: DBType ? "+(parser.getURL().indexOf("jdbc:postgresql:")!=-1?"PGSQL":"MSSQL")+" :: isBundledPgsql ? "+(parser.getURL().indexOf("jdbc:postgresql:")!=-1 && isBundledPgsql ? "True" : "False"));
			// Password rotation runs only for a bundled PostgreSQL outside plugin installs.
			if(!PluginUtil.isPlugin() && parser.getURL().indexOf("jdbc:postgresql:")!=-1 && isBundledPgsql) // No OutPut
			{
			    updateDataBaseParams_PGSQL(database_params_file);
			}
			// The result for the per-type copy is ignored; only a false result for the main file
			// rebuilds the parser.
			AMServerStartupFileChecks.startCheck(System.getProperty("webnms.rootdir")+File.separator+"conf"+File.separator+System.getProperty("am.dbserver.type").toUpperCase()+File.separator+"database_params.conf"); //NO I18N
			//再读一次
			if(!AMServerStartupFileChecks.startCheck(database_params_file.toString())){
				parser=DBParamsParser.getLatestInstance(database_params_file);
			}
        }
        catch (Exception ex){ 
        	exitWebNMS(NmsUtil.GetString("FileReader IO excption while reading database_params.conf"), ex);
		}
		// The same parser is also kept in the field for later steps.
		return parser;
	}

	/**
	 * Connects to a bundled PostgreSQL server as the super user and makes sure the DB role (with
	 * CREATEDB) and the read-only role match the configuration. It changes passwords, creates
	 * absent roles, and drops stray roles after moving their objects to the configured ones.
	 */
	private void managePostgresUser() // No OutPut
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		String superUserPassword = null;
		try
		{
			// The configured super user password is used when non-empty; otherwise a fallback from
			// Coding.convertFromBase over a fixed literal is used.
			suPass = (parser.getSUPassword() != null && !"".equals(parser.getSUPassword().trim())) ? parser.getSUPassword().trim() : Coding.convertFromBase("eK6q1CJ9697s7O"); // No OutPut
			superUserPassword = suPass;
			// While the super user is being rotated, the login uses the old password and
			// superUserPassword keeps the new one for the ALTER below.
			if(parser.isUpdateSUUser() || update_SUUser)
			{
				suPass = parser.getOldSUPassword();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		try{
			String url = parser.getURL();
			String dbUser = parser.getUserName().trim(); // No OutPut
			// The read-only role defaults to "rouser" when no name is configured.
			String roUser = (parser.getROUserName() != null && !"".equals(parser.getROUserName().trim()) ) ? parser.getROUserName().trim() : "rouser"; // No OutPut
			String dbPass = null, roPass = null;
			// An empty DB or read-only password throws; the outer catch only prints it, so no role
			// work is done.
			if(parser.getPassword() != null && !parser.getPassword().isEmpty()){
				dbPass = parser.getPassword().trim();
			}else{
				throw new NullPointerException("ERROR : DBPass is missing in database_params.conf");
			}
			if(parser.getROPassword() != null && !parser.getROPassword().isEmpty()){
				roPass = parser.getROPassword().trim();
			}else{
				throw new NullPointerException("ERROR : ROPass is missing in database_params.conf");
			}
			String database = url.lastIndexOf('/') != -1 && url.indexOf('?') != -1 ? url.substring(url.lastIndexOf('/') + 1, url.indexOf('?')): "amdb"; // No OutPut

			url = url.replace(database, "postgres"); // No OutPut

			// An empty DB user, or one equal to the super user, is replaced by "dbuser" so the
			// super user never serves as the application role.
			dbUser = ("".equals(dbUser) || (dbUser.equalsIgnoreCase(superUser))) ? "dbuser" : dbUser; // No OutPut

			// Up to 30 tries with a 2 second pause each, about one minute, against template1;
			// handleDBAuthFailure shuts down on a recognized credential error.
			for(int s = 0; s < 30; s++)
			{
				try
				{
					con = DriverManager.getConnection(url.replace("/postgres", "/template1"), superUser, suPass);
				}
				catch (Exception ee) {
					ee.printStackTrace();
					Thread.sleep(2000);
					handleDBAuthFailure(ee);// No OutPut
				}
				if (con != null) {
					break;
				}
			}
			if (con != null){
				try
				{
					stmt=con.createStatement();
					// Probes for pgp_sym_encrypt; a "No function matches" error means pgcrypto is
					// absent, so the extensions are created.
					stmt.execute("select pgp_sym_encrypt('password','applicationsmanager','cipher-algo=aes256')");
				}
				catch(Exception ex) {
				    if(ex.getMessage().contains("No function matches")){
						try {
							stmt.execute("set search_path=public");
							String query="CREATE EXTENSION \"pgcrypto\"";
							stmt.execute(query);
							stmt.execute("CREATE EXTENSION CITEXT");
							stmt.execute("CREATE EXTENSION pg_stat_statements");
							stmt.execute("CREATE EXTENSION amcheck");
							// The extensions share one try, so the first failing CREATE EXTENSION
							// skips the rest.
							System.out.println("The function for postgres CREATE EXTENSION pgcrypto,citext,pg_stat_statements,amcheck is created");
						}catch(Exception sqle) {
							sqle.printStackTrace();
						}
					}
				}
				try
				{
					// Returns every non-superuser role other than superUser, plus the superUser
					// row itself.
					PreparedStatement ps = con.prepareStatement("SELECT * FROM pg_user, pg_roles WHERE usesysid=oid AND ((rolsuper!='t' and usename!=?) OR (usename=?))");
					try{
					    ps.setString(1, superUser);
					    ps.setString(2, superUser);

						rs = ps.executeQuery();
						List<String> dropDbUser = new ArrayList<String>();
						List<String> dropRoUser = new ArrayList<String>();
						while (rs.next()) {
							String existUser = rs.getString("usename"); // No OutPut
							// Once the super user password is changed, suPass takes the new value
							// so later connections in this run succeed.
							if (superUser.equals(existUser)) {
								if(parser.isUpdateSUUser() || update_SUUser)
								{
									updatePass(url, superUser, superUserPassword); // No OutPut
									suPass = superUserPassword;
								}
								continue;
							}
							// A role with CREATEDB is taken to be the DB role and any other is
							// taken to be read-only. During an update, a role with another name is
							// queued for dropping and the existence flag is cleared so the
							// configured role gets created.
							if(rs.getBoolean("usecreatedb")){ // No OutPut
								isDbUserExists = true;
								if(parser.isUpdateDBUser() || update_DBUser)
								{
									if (dbUser.equalsIgnoreCase(existUser)) {
										updatePass(url, dbUser, dbPass); // No OutPut
									} else {
										dropDbUser.add(existUser);
										isDbUserExists = false;
									}
								}
							} else {
								isRoUserExists = true;
								if(parser.isUpdateROUser() || update_ROUser)
								{
									if (roUser.equalsIgnoreCase(existUser)) {
										updatePass(url, roUser, roPass); // No OutPut
									} else {
										dropRoUser.add(existUser);
										isRoUserExists = false;
									}
								}
							}
						}
						if(update_DBUser){
							update_DBUser = false;
						}
						if(update_ROUser){
							update_ROUser = false;
						}
						if(update_SUUser){
							update_SUUser = false;
						}
						// creating a new user in database if not exists
						if(!isDbUserExists){
							createUser(url, dbUser, dbPass, "DEFAULT"); // No OutPut
						}
						if(!isRoUserExists){
							createUser(url, roUser, roPass, "READONLY"); // No OutPut
						}
						for (String existUser : dropDbUser) {
							dropUser(url, existUser, dbUser, "DEFAULT"); // No OutPut
						}
						for (String existUser : dropRoUser) {
							dropUser(url, existUser, roUser, "READONLY"); // No OutPut
						}
					}finally{
						if(ps != null){
							ps.close();
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Creates a PostgreSQL login role as the super user. DEFAULT gets CREATEDB, REPLICATION and
	 * rights on the public schema and is run on template1; READONLY gets only a password. Any
	 * other roleName runs no SQL but still reports success and copies the file. On success
	 * database_params.conf is copied to backup/configfiles.
	 */
	private void createUser(String url, String userName, String password, String roleName) // No OutPut
	{
		if(roleName.equalsIgnoreCase("DEFAULT")){ // No OutPut
			url=url.replace("/postgres", "/template1"); // No OutPut
		}
		final File DB_ParamsFile = new File(System.getProperty("webnms.rootdir") + File.separator + "conf" + File.separator + "database_params.conf");
		final File DB_Params_BackupFile = new File(System.getProperty("webnms.rootdir") + File.separator +"backup" + File.separator + "configfiles" + File.separator + "database_params.conf");
		try {
			// A connection or SQL failure is only printed; the caller goes on and may drop old
			// roles anyway.
			try (Connection connection = DriverManager.getConnection(url, superUser, suPass)) {
				try (Statement stmt = connection.createStatement()) {
					if(roleName.equalsIgnoreCase("DEFAULT")){ // No OutPut
						stmt.execute("CREATE USER \"" + userName + "\" WITH CREATEDB NOCREATEROLE LOGIN REPLICATION ENCRYPTED PASSWORD '"+password+"';"); // No OutPut
						stmt.execute("GRANT ALL ON SCHEMA public TO \"" + userName + "\";"); // No OutPut
					} else if(roleName.equalsIgnoreCase("READONLY")){ // No OutPut
						stmt.execute("CREATE USER \"" + userName + "\" WITH ENCRYPTED PASSWORD '"+password+"';"); // No OutPut
					}
					StartUtil.printStr("PostgreSQL User " + userName + " created successfully");
					FileUtils.copyFile(DB_ParamsFile, DB_Params_BackupFile);//backup the newly updated password
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			StartUtil.printStr("PostgreSQL User " + userName + " creation failed");
			e.printStackTrace();
		}
	}

	/**
	 * Grants rights in the application database after the tables exist. Outside plugin mode it
	 * connects as the super user and, if the DB role exists with CREATEDB, gives it monitoring,
	 * backup functions, full public-schema rights, default privileges and ownership of every
	 * public table. In both modes, if the read-only role exists without CREATEDB, it gets usage,
	 * SELECT and connect rights, and so does PUBLIC.
	 */
	private void grantUserPriv(boolean isPlugin) // No OutPut
	{
		try
		{
			String url = parser.getURL();
			String dbUser = parser.getUserName().trim(); // No OutPut
			String roUser = (parser.getROUserName() != null && !"".equals(parser.getROUserName().trim()) ) ? parser.getROUserName().trim() : "rouser"; // No OutPut

			// Same URL parsing as managePostgresUser, e.g. "amdb" from ".../amdb?x"; used in GRANT
			// CONNECT below.
			String database = url.lastIndexOf('/') != -1 && url.indexOf('?') != -1 ? url.substring(url.lastIndexOf('/') + 1, url.indexOf('?')): "amdb"; // No OutPut

			dbUser = (dbUser == null || dbUser.isEmpty() || dbUser.equalsIgnoreCase(superUser)) ? "dbuser" : dbUser; // No OutPut

			try{
				// A plugin connects as the DB role with its own password; otherwise the super user
				// and the current suPass are used.
				Connection con = DriverManager.getConnection(url, ( isPlugin ? dbUser : superUser) , ( isPlugin ? parser.getPassword().trim() : suPass)); // No OutPut
				try
				{
					ResultSet rs = null;
					/** check user type **/
					String checkUserQry = "SELECT * FROM pg_user WHERE usename=? and usecreatedb=?";
					if(!isPlugin) {
						try{
							PreparedStatement ps = con.prepareStatement(checkUserQry);
							try{
								ps.setString(1, dbUser);
								ps.setBoolean(2, true);

								rs = ps.executeQuery();
								if(rs.next()){
									/** execute queries for db user **/
									ResultSet rs1 = null;
									try
									{
										Statement stmt = con.createStatement();
										try{
											stmt.execute("GRANT pg_monitor TO \""+dbUser+"\""); // No OutPut
											stmt.execute("GRANT EXECUTE ON FUNCTION pg_backup_start TO \""+dbUser+"\""); // No OutPut
											stmt.execute("GRANT EXECUTE ON FUNCTION pg_backup_stop TO \""+dbUser+"\""); // No OutPut
											stmt.execute("GRANT ALL ON SCHEMA public TO \""+dbUser+"\""); // No OutPut
											stmt.execute("GRANT ALL ON ALL TABLES IN SCHEMA public TO \""+dbUser+"\""); // No OutPut
											stmt.execute("GRANT ALL ON ALL SEQUENCES IN SCHEMA public TO \""+dbUser+"\""); // No OutPut
											stmt.execute("GRANT ALL ON ALL FUNCTIONS IN SCHEMA public TO \""+dbUser+"\""); // No OutPut
											stmt.execute("GRANT ALL PRIVILEGES ON ALL TABLES IN SCHEMA public TO \""+dbUser+"\""); // No OutPut
											stmt.execute("GRANT ALL PRIVILEGES ON ALL SEQUENCES IN SCHEMA public TO \""+dbUser+"\""); // No OutPut
											stmt.execute("GRANT ALL PRIVILEGES ON ALL FUNCTIONS IN SCHEMA public TO \""+dbUser+"\""); // No OutPut

											// Default privileges also cover tables, sequences and
											// functions created later in public.
											stmt.execute("ALTER DEFAULT PRIVILEGES IN SCHEMA public GRANT ALL ON TABLES TO \""+dbUser+"\""); // No OutPut
											stmt.execute("ALTER DEFAULT PRIVILEGES IN SCHEMA public GRANT ALL ON SEQUENCES TO \""+dbUser+"\""); // No OutPut
											stmt.execute("ALTER DEFAULT PRIVILEGES IN SCHEMA public GRANT ALL ON FUNCTIONS TO \""+dbUser+"\""); // No OutPut

											// Produces one ALTER TABLE ... OWNER TO statement per
											// public table not yet owned by the DB role.
											rs1 = stmt.executeQuery("SELECT 'ALTER TABLE ' || tablename || ' OWNER TO "+dbUser+"' from pg_tables where schemaname='public' and tableowner!='"+dbUser+"'");
											while(rs1.next()){
												// Each ALTER runs on its own Statement because
												// running another query on stmt would close rs1
												// while it is still being read.
												try (Statement ownerStmt = con.createStatement()) {
													ownerStmt.executeUpdate(rs1.getString(1));
												}
											}
										}
										finally{
											if(stmt != null){
												stmt.close();
											}
										}
									}
									catch (Exception ex) {
										ex.printStackTrace();
									} finally {
										try {
											if (rs1 != null) {
											rs1.close();
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}
							}finally{
								if (ps != null) {
									ps.close();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							try {
								if (rs != null) {
									rs.close();
								}
							} catch (Exception ex) {
							}
						}
					}
					try{
						PreparedStatement ps = con.prepareStatement(checkUserQry);
						try{
							ps.setString(1, roUser);
							ps.setBoolean(2, false);

							rs = ps.executeQuery();
							if(rs.next()){
								/** execute queries for read-only user **/
								try
								{
									Statement stmt = con.createStatement();
									try{
										// Access to public is first revoked and then rebuilt with
										// usage and read-only rights, for the read-only role and
										// for PUBLIC alike.
										stmt.execute("REVOKE ALL ON SCHEMA public FROM \""+roUser+"\", public"); // No OutPut
										stmt.execute("GRANT USAGE ON SCHEMA public TO \""+roUser+"\", public"); // No OutPut
										stmt.execute("GRANT SELECT ON ALL TABLES IN SCHEMA public TO \""+roUser+"\", public"); // No OutPut
										stmt.execute("ALTER DEFAULT PRIVILEGES IN SCHEMA public GRANT SELECT ON TABLES TO \""+roUser+"\", public"); // No OutPut
										stmt.execute("GRANT CONNECT ON DATABASE \"" + database + "\" TO \"" + roUser + "\", public"); // No OutPut
										stmt.execute("GRANT SELECT ON ALL SEQUENCES IN SCHEMA public TO \""+roUser+"\", public"); // No OutPut
										stmt.execute("GRANT EXECUTE ON ALL FUNCTIONS IN SCHEMA public TO \""+roUser+"\", public"); // No OutPut
									}finally{
										if(stmt != null){
											stmt.close();
										}
									}
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}finally{
							if (ps != null) {
								ps.close();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						try {
							if (rs != null) {
								rs.close();
							}
						} catch (Exception ex) {
						}
					}
				}finally{
					if (con != null) {
						con.close();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets a role's password unless pg_shadow already holds the matching md5 form, "md5" followed
	 * by md5(password + userName); e.g. user "dbuser" with password "p" is compared against md5 of
	 * "pdbuser". When the stored hash is in any other form, no row matches and ALTER USER always
	 * runs. Afterwards the bundled-password flag may be set and database_params.conf is backed up.
	 */
	private void updatePass(String url,String userName,String password) // No OutPut
	{
		String sql = "SELECT passwd FROM pg_shadow WHERE usename=? AND passwd=concat('md5',md5(?))"; // No OutPut
		final File DB_ParamsFile = new File(System.getProperty("webnms.rootdir") + File.separator + "conf" + File.separator + "database_params.conf");
		final File DB_Params_BackupFile = new File(System.getProperty("webnms.rootdir") + File.separator +"backup" + File.separator + "configfiles" + File.separator + "database_params.conf");
		try{
			Connection connection = DriverManager.getConnection(url, superUser, suPass); // No OutPut
			try{
				ResultSet rs = null;
				try
				{
					PreparedStatement ps = connection.prepareStatement(sql);
					try{
						ps.setString(1, userName);
						ps.setString(2, password+userName);
						rs = ps.executeQuery();
						if(!rs.next()) {
							sql="ALTER USER \""+userName+"\" WITH ENCRYPTED PASSWORD '"+password+"'"; // No OutPut
							try{
								PreparedStatement ps1 = connection.prepareStatement(sql);
								try{
									ps1.executeUpdate();
								}
								finally
								{
									if(ps1 != null){
										ps1.close();
									}
								}
							}catch(Exception ex) {
								ex.printStackTrace();
							}
						}
						StartUtil.printStr("postgres : password updated successfully for user :  "+userName);
						// Only passwords carrying the DB prefix mark the bundled DB password as
						// updated.
						if(password.startsWith("APM_DB_")) {
							Constants.setBundledDBPassUpdated(true);
						}
						FileUtils.copyFile(DB_ParamsFile, DB_Params_BackupFile);//backup the newly updated password
					}finally{ 
						if(ps != null){
							ps.close();
						}
					}
				} catch (Exception ex) {
					StartUtil.printStr("postgres : updatePass Err :  "+ex.getMessage());
					ex.printStackTrace();
				}finally {
					try {
						if (rs != null) {
							rs.close();
						}
					} catch (Exception ex) {
					}
				}
			}finally{
				if(connection != null){
					connection.close();
				}
			}
		} catch (Exception ex) {
    		StartUtil.printStr("postgres : updatePass Error :  "+ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Removes a stray role after handing its objects to newUser; DEFAULT roles are handled on
	 * template1. The three statements run in order on one Statement, so the first failure skips
	 * the rest and is only printed.
	 */
	private void dropUser(String url, String userName, String newUser, String roleName) // No OutPut
	{
		if(roleName.equalsIgnoreCase("DEFAULT")){ // No OutPut
			url = url.replace("/postgres", "/template1"); // No OutPut
		}
		try {
			Connection con = DriverManager.getConnection(url, superUser, suPass);
			try{
				try
				{
					Statement stmt = con.createStatement();
					try{
						stmt.execute("REASSIGN OWNED BY \"" + userName + "\" TO \"" + newUser + "\"");
						stmt.execute("DROP OWNED BY \"" + userName + "\"");
						stmt.execute("DROP USER IF EXISTS \"" + userName + "\"");
                    }finally{
						if(stmt != null){
							stmt.close();
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
            }finally{
				if (con != null) {
					con.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates the PostgreSQL database named in the URL by connecting to the postgres database with
	 * the given credentials. The URL needs both a '/' and a '?'; without '?' the substring throws
	 * and the exception is only printed. An existing database makes CREATE DATABASE fail, and that
	 * error is also only printed, so repeated starts carry on.
	 */
	private void createDataBaseAMDB(String urlstr, String username, String password)
	{
		java.sql.Statement stmt = null;
		Connection con=null;
		try
		{
			// urlstr=jdbc:postgresql: //localhost:65432/applications_manager_11_6_0
			int lastslash = urlstr.lastIndexOf('/');

			String firstpart = urlstr.substring(0, lastslash);
			// firstpart=jdbc:postgresql://localhost:65432

			int qm = urlstr.indexOf('?');
			String lastpart = urlstr.substring(qm, urlstr.length());
			// lastpart=?autocommit=false;&stringtype=unspecified

String databasename = urlstr.substring(lastslash+1,qm);
// databasename=applications_manager_11_6_0

			String dbserver="";
			// Only PostgreSQL URLs get "/postgres" inserted; others are joined without a database
			// part.
			if(firstpart.indexOf("postgresql")!=-1)
				dbserver="/postgres"; // No OutPut

			String replaced = firstpart+dbserver+lastpart;
			// replaced=jdbc:postgresql://localhost:65432/postgres?autocommit=false;&stringtype=unspecified

			for(int s=0;s<30;s++){
				try
				{
					con = DriverManager.getConnection(replaced, username, password);
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
					handleDBAuthFailure(ee);// No OutPut
					Thread.sleep(2000);
				}
				if(con!=null)
					break;
			}
			if(con!=null){
				stmt = con.createStatement();
				String query="create database \""+databasename+"\"";
				//query=create database "applications_manager_11_6_0"

				stmt.executeUpdate(query);
			}
			else{ // No OutPut
				exitWebNMS("CreateSchema : Not able to get connection even after 1 min wait",null); // No OutPut
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
		finally
		{
			try
			{
				if(stmt != null)
					stmt.close();
				if(con != null)
					con.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private void createDataBaseAMDB_MSSQL(String urlstr, String username, String password)
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			System.out.println("the urlstr===>"+urlstr);
			String databasename=null;
			DBSocketConnection dbCon = new DBSocketConnection();
			if(urlstr.indexOf("jdbc:sqlserver://")!=-1)
			{
				int lastslash = (urlstr.lastIndexOf('/'));
				String firstpart=urlstr.substring(0,lastslash+1);	
				
				String hostNamePart = urlstr.substring(lastslash+1,urlstr.indexOf(";"));
				System.out.println("hostNamePart : "+hostNamePart);
				String conurl=firstpart+hostNamePart;
				System.out.println("conurl : "+conurl);
				
				Properties dbConProp = new Properties();				
				// The leftover ";databaseName=amdb;x=y" becomes properties; split with limit 2
				// keeps any '=' inside a value, and tokens without '=' are dropped.
				StringTokenizer st1 = new StringTokenizer(urlstr.replace(conurl,""), ";");
				while (st1.hasMoreTokens())
				{
					String token = st1.nextToken();
					String str[] = token.split("=",2);
					if (str.length > 1)
					{
						dbConProp.put(str[0].trim(),str[1].trim());
					}
				}
				// databasename=amdb
				databasename=dbConProp.getProperty("databaseName"); //NO I18N
				databaseName=databasename;
				
				dbConProp.put("user", username);
				dbConProp.put("password", password);
				// databaseName is replaced by master after its value is saved, because the target
				// database may not exist yet.
				dbConProp.put("databaseName", "master");
				
				// Kerberos settings are added through DBSocketConnection only when the URL asks
				// for JavaKerberos.
				if(urlstr.indexOf("authenticationScheme=JavaKerberos") != -1) 
				{
					dbConProp = dbCon.configureKerberosParametersForMSSQL(dbConProp);
				}
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				long responseTime = System.currentTimeMillis();
				con = DriverManager.getConnection(conurl,dbConProp);
				stmt = con.createStatement();
				try
				{
					// The authentication scheme is queried only for logging; a failure is printed
					// and does not stop creation.
					rs=stmt.executeQuery("select auth_scheme from sys.dm_exec_connections where session_id=@@spid");if(rs.next()){
						if(rs.getString("auth_scheme").equalsIgnoreCase("KERBEROS")) {
							System.out.println("Connection successfully established via Kerberos using the url-> "+urlstr+" and user "+username+" after "+((System.currentTimeMillis()-responseTime)/1000)+" ms \n");
						} else {
							System.out.println("Connection successfully established via NTLM using the url-> "+urlstr+" and user "+username+" after "+((System.currentTimeMillis()-responseTime)/1000)+" ms \n");
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if(rs!=null)
					{
						rs.close();
					}
				}
			}
			else
			{
				Properties dbConProp = new Properties();				
				int lastslash = urlstr.lastIndexOf('/');
				String firstpart = urlstr.substring(0, lastslash);
				databasename = urlstr.substring(lastslash+1, urlstr.length());
				// databasename=amdb
				String conurl = firstpart + "/master";
				
System.out.println("the urlstr===>"+urlstr);			
				// DB server connect with NTLM domain authentication.				
				if(urlstr.indexOf(";domain=")!=-1)
				{
					// The domain part moves onto the master URL, is cut from the name, and NTLMv2
					// is switched on.
					conurl+= urlstr.substring(urlstr.indexOf(";domain="));
					databasename=databasename.substring(0,databasename.indexOf(";domain="));
					dbConProp.put("useNTLMv2","true");
				}
				// The msinstance property is appended as ";instance=" unless it holds the
				// placeholder "--Named Instance--".
				if(System.getProperty("msinstance")!=null && !System.getProperty("msinstance").equals("--Named Instance--")){ // No OutPut
System.out.println("the msinstance===>"+System.getProperty("msinstance"));					
					conurl += ";instance="+System.getProperty("msinstance"); // No OutPut
					if(databasename.indexOf(";")!=-1)
						databasename=databasename.substring(0,databasename.indexOf(";"));
				}
				// Either the forceencryption property or an "ssl=" in the URL adds ";ssl=request".
				if(System.getProperty("forceencryption")!=null || urlstr.indexOf("ssl=")!=-1)
				{
					conurl+=";ssl=request";
				}
				// Any remaining ";..." suffix is cut so only the bare name is used, e.g.
				// "amdb;x=y" becomes "amdb".
				if(databasename != null && databasename.indexOf(";")!=-1) {
					databasename=databasename.substring(0,databasename.indexOf(";"));
				}
				databaseName=databasename;
				dbConProp.put("user", username);
				dbConProp.put("password", password);
				if(urlstr.indexOf("useKerberos=true") != -1) 
				{
					dbConProp = dbCon.configureKerberosParametersForMSSQL(dbConProp);
					dbConProp.put("useKerberos", "true");
				}
				System.out.println("conurl : "+conurl);
				long responseTime = System.currentTimeMillis();
				con = DriverManager.getConnection(conurl, dbConProp);// No OutPut
				stmt = con.createStatement();
				try
				{
					rs=stmt.executeQuery("select auth_scheme from sys.dm_exec_connections where session_id=@@spid");
					// sys.dm_exec_connections is a system table present in the database.
					if(rs.next()){
						// auth_scheme is a column in that particular system table, which gives us the details of method of connection (NTLM or KERBEROS)
						if(rs.getString("auth_scheme").equalsIgnoreCase("KERBEROS")) {
							System.out.println("Connection successfully established via Kerberos using the url-> "+urlstr+" and user "+username+" after "+((System.currentTimeMillis()-responseTime)/1000)+" ms \n");
						} else {
							System.out.println("Connection successfully established via NTLM using the url-> "+urlstr+" and user "+username+" after "+((System.currentTimeMillis()-responseTime)/1000)+" ms \n");
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if(rs!=null)
					{
						rs.close();
					}
				}
			}
			// The existence, role and read-only checks go through CustomDBConnectionUtil, not
			// through con; only CREATE DATABASE runs on the master connection.
			boolean isDBExists = checkIfDBExists(databasename);// No OutPut
			if(!isDBExists) {
				if(!checkIfMSSQLUserIsDBO())
				{
					// Without db_owner membership the failure handler shows the role error and
					// shuts down before the CREATE is tried.
					handleDBAuthFailure("MSSQL_DBO_ROLE_VIOLOATED");
				}
				String query="create database "+databasename;
				stmt.executeUpdate(query);
			} else {
				StartUtil.printErrStr("Database "+databasename+" already exists"); // No OutPut
				// An existing read-only database cannot take the schema, so startup is stopped
				// through the failure handler.
				if(isMssqlDatabaseReadOnly(databasename)) {
					handleDBAuthFailure("MSSQL_READ_ONLY");
				}
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			// Any failure here, including a refused CREATE DATABASE, goes to the handler;
			// unrecognized errors are only printed and startup continues.
			handleDBAuthFailure(exc); // No OutPut
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.close();					
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			try
			{
				if(stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			try {
				if(con != null) {
					con.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * For each module key of the driver table, loads the driver, makes sure the database and roles
	 * exist, then opens the module connection, runs the optional ConnectionAuthenticationInterface
	 * on it, and stores it in connectTable. A connection failure logs, may show a dialog on
	 * Windows, and ends the JVM.
	 */
	private void instantiateConnection(String rootDir)
	{
		Hashtable urlTable = parser.getURLTable();
		Hashtable driverNameTable = parser.getDriverNameTable();
		Hashtable userNameTable = parser.getUserNameTable();
		Hashtable passwordTable = parser.getPasswordTable();

		String OPMAN_HOME = rootDir + File.separator + ".." + File.separator+ ".."; // No OutPut
		String OPMAN_STARTUP_FILE = OPMAN_HOME + File.separator + "conf" + File.separator + "OpManager" + File.separator+ "OpManagerStartUp.properties"; // No OutPut
		String OLD_OPMAN_STARTUP_FILE = OPMAN_HOME + File.separator + "conf" + File.separator + "OpManagerStartUp.properties"; // No OutPut
		// The same plugin test as in init; for plugins the PostgreSQL roles are not managed here.
		boolean isPlugin = (new File(OPMAN_STARTUP_FILE).exists()) ? true : (new File(OLD_OPMAN_STARTUP_FILE).exists());

		Enumeration en = driverNameTable.keys();
		while (en.hasMoreElements()) {
			String modules = (String) en.nextElement();
			String drivername = (String) driverNameTable.get(modules.trim());
			String urlstr = (String) urlTable.get(modules);
			String username = (String) userNameTable.get(modules);
			String password = (String) passwordTable.get(modules);
			StartUtil.printStr("CreateSchema :: instantiateConnection :: urlstr --> "+urlstr); //No I18N
			try {
				// A driver class that cannot be loaded ends the JVM before any connection attempt.
				Class.forName(drivername);
			} catch (Exception e) {
				exitWebNMS(NmsUtil.GetString("Error while instantiating Driver - ")+drivername, e);
			}
			String dbType = System.getProperty("am.dbserver.type"); // No OutPut
			if(dbType.equalsIgnoreCase("mssql"))
			{
				createDataBaseAMDB_MSSQL(urlstr, username, password);
			}
			else if(dbType.equalsIgnoreCase("pgsql"))
			{
				// Roles come first because createDataBaseAMDB logs in with the module user, which
				// managePostgresUser may have just created.
				if(!isPlugin && isBundledPgsql) {
					managePostgresUser(); // No OutPut
				}
				createDataBaseAMDB(urlstr, username, password); // No OutPut
			}
			try{
				Connection con = DriverManager.getConnection(urlstr, username, password);
				NmsUtil.setAIM_ROOT(rootDir);
				Properties p = NmsUtil.loadInterfacesList();
				String authClassName = p.getProperty("ConnectionAuthInterface"); // No OutPut
				if (authClassName != null) {
					try {
						Class c = Class.forName(authClassName); // No OutPut
						// The class named by ConnectionAuthInterface needs a public no-argument
						// constructor; any failure ends the JVM.
						ConnectionAuthenticationInterface cai = (ConnectionAuthenticationInterface)c.newInstance();
						cai.authenticateConnection(con); // No OutPut
					} catch (Exception e) {
						exitWebNMS(NmsUtil.GetString("Exception in executing Connection Authentication Interface "), e);
					}
				}
				// Autocommit is switched on so each DDL statement is committed as it runs,
				// whatever the URL sets.
				con.setAutoCommit(true);
				connectTable.put(modules,con);
			}
			catch (SQLException ex) {
				ex.printStackTrace();
				if ("true".equalsIgnoreCase(System.getProperty("am.server.service"))){ // No OutPut
					WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_FATAL, "Not able to connect with Database"); // No OutPut
				}
				System.out.println("[CreateSchema] [instantiateConnection] Unable to connect with Database. Driver Name: " + drivername + ", URL: " + urlstr + ", Username: " + username + ". Error Message: "+ex.getMessage()); // No Need to transalte
				final String error =  ex.getMessage();
				// A recognized credential or SQL Server error code shuts down with an error page
				// before the generic dialog and exit below.
				handleDBAuthFailure(ex); // No OutPut
				// The dialogs appear only on Windows and are chosen by substrings of the driver
				// message; every path then exits.
				if(System.getProperty("os.name").indexOf("Windows") != -1) {
					if (error.indexOf("Network error IOException") != -1 || error.indexOf("ConnectException") != -1 
							|| error.indexOf("NoRouteToHostException") != -1 || error.indexOf("I/O Error") != -1 ) {
						JOptionPane.showMessageDialog(null, "SQLException while getting database connection with URL: " + urlstr + ", Username: " + username +". Check if database daemon is running","Error",JOptionPane.ERROR_MESSAGE); // No OutPut
					} else if (error.indexOf("Login failed") != -1) {
						JOptionPane.showMessageDialog(null, "SQLException while getting database connection with URL: " + urlstr + ", Username: " + username +". Login failed, Verify the user credentials in "+ rootDir+"\\conf\\database_params.conf file" ,"Error",JOptionPane.ERROR_MESSAGE); // No OutPut
					}else{
						JOptionPane.showMessageDialog(null, "SQLException while getting database connection  with URL: " + urlstr + ", Username: " + username + ". Error Message : "+error,"Error",JOptionPane.ERROR_MESSAGE); // No OutPut
					}
				}
				exitWebNMS(NmsUtil.GetString("SQLException while getting database connection. Check if database daemon is running"), ex); // No OutPut
			}
		}
	}

	/**
	 * Parses DatabaseSchema.conf. Blank and '#' lines are skipped, and each "BeginModules <names>"
	 * section runs to "EndModules". Inside a section, BeginCreateSchema and BeginIndex blocks are
	 * stored under that module key and other lines are ignored. A section without its End marker
	 * reaches end of file, readLine returns null, and the exception ends the JVM through
	 * exitWebNMS.
	 */
	public void readDataBaseSchema(String rootDir,boolean ignoreQuotes)
	{
		BufferedReader din=null;
		String line = null;
		String str = null;
		File file = null;
		try
        {
			file = new File(rootDir+"/conf/DatabaseSchema.conf"); //NO I18N
			din  = new BufferedReader(new InputStreamReader(CommonUtil.openFile(file))); 
	        while( (line=din.readLine())!=null){
		        line=line.trim();
				if(line.equals("") || line.startsWith("#"))	 //NO I18N
				{
			    }
				else
				{
					if(line.startsWith("BeginModules")){ //NO I18N
						// Index 12 skips the "BeginModules" keyword, e.g. "BeginModules
						// AppModules" gives the key "AppModules".
						String modules = line.substring(12,line.length()).trim();
						while(!(line=din.readLine()).startsWith("EndModules")){ //NO I18N
							line=line.trim();
							if(line.equals("BeginCreateSchema")){ //NO I18N
								this.fillCreateTableEntries(din,modules,ignoreQuotes);
							}
							else if(line.equals("BeginIndex")){ //NO I18N
								this.fillCreateIndexEntries(din,modules,ignoreQuotes);
							}
						}
					}
				}
			}
        }
		catch (Exception ex)
        {
        	exitWebNMS(NmsUtil.GetString("FileReader Ioexception in reading DatabaseSchema.conf"), ex);
        }
		finally
		{
			try
			{
				if(din != null)
				{
					din.close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Joins every line up to "EndCreateSchema" into one statement with a space after each line,
	 * e.g. "CREATE TABLE T (" and "A INT)" become "CREATE TABLE T ( A INT) ". When ignoreQuotes is
	 * set, quotes become spaces, so "\"Name\"" turns into " Name ".
	 */
	private void fillCreateTableEntries(BufferedReader din,String modules,boolean ignoreQuotes) throws IOException
	{
		String str = "";
		String line = null;
		while (!((line = din.readLine().trim()).equals("EndCreateSchema"))) //NO I18N
		{
			str+=line + " ";
		}
		if(ignoreQuotes){
			str=str.replace('"',' ');
		}
		// Statements accumulate per module in file order, which is the order createTables runs
		// them.
		Vector vec = (Vector)create.get(modules);
		if(vec == null)
		{
			vec = new Vector();
		}
		vec.addElement(str);
		create.put(modules,vec);
	}
	
	/**
	 * Each non-empty line up to "EndIndex" is stored as a separate index statement; quotes are
	 * blanked first when ignoreQuotes is set.
	 */
	private void fillCreateIndexEntries(BufferedReader din,String modules,boolean ignoreQuotes) throws IOException
	{
		String line = null;
		while (!((line = din.readLine().trim()).equals("EndIndex"))) //NO I18N
		{
			if(ignoreQuotes){
				line=line.replace('"',' ');
			}
			line = line.trim();
			if (line.length() > 0) {
				Vector vec = (Vector) index.get(modules);
				if (vec == null) {
					vec = new Vector();
				}
				vec.addElement(line);
				index.put(modules, vec);
			}
		}
	}
	
	/**
	 * Passing null makes the overload take each module's own connection from connectTable.
	 */
	private void createTables()
	{
		boolean isPGSQL = System.getProperty("am.dbserver.type").equalsIgnoreCase("pgsql");
		createTables(null,isPGSQL);
	}

	/**
	 * Runs each module's stored statements on either the given connection or the module's
	 * connection. A CREATE whose object name already appears in the table list is skipped unless
	 * it is CREATE OR REPLACE, and non-CREATE statements always run. Tolerated errors are ignored,
	 * and any other failure ends the JVM after every module is processed.
	 */
	public void createTables(Connection con,boolean isPGSQL)
	{
		boolean tablesAllRight = true;
        String createstring="";
		Statement stmt = null;
		boolean isCollationCS = false;
		Connection givenCon = con;
		try {
		/** FOR EACH APPLICATIONS NEED TO CREATE **/
		Enumeration keyEnu = create.keys();
		while ( keyEnu.hasMoreElements() ) {
			String modulename = (String)keyEnu.nextElement();
			Vector createStringVector = (Vector)create.get(modulename);
			if(createStringVector != null && createStringVector.size()>0)
            {
				Vector tablesPresent = new Vector();
				if(givenCon == null)
				{
					con = (Connection)connectTable.get(modulename);
				}
				// Table names from MetaDataInfo are compared after lowercasing the parsed name.
				tablesPresent = MetaDataInfo.getTables(con);
				try {
					stmt = con.createStatement();
				} catch(Exception sqle){
					System.err.println("Exception While creating statement");
					sqle.printStackTrace();
				}
				if(isPGSQL){
	
				try
				{
					// Same pgcrypto probe as in managePostgresUser, so a database without the
					// extensions gets them before its tables are created.
					stmt.execute("select pgp_sym_encrypt('password','applicationsmanager','cipher-algo=aes256')");
				}
				catch(Exception ex)
				{
				    if(ex.getMessage().contains("No function matches")){
						try {
							stmt.execute("set search_path=public");
							String query="CREATE EXTENSION \"pgcrypto\"";
							stmt.execute(query);
							System.out.println("The function for postgres CREATE EXTENSION pgcrypto is created");
							stmt.execute("CREATE EXTENSION CITEXT");
							System.out.println("The function for postgres CREATE EXTENSION citext is created");
							stmt.execute("CREATE EXTENSION pg_stat_statements");
							stmt.execute("CREATE EXTENSION amcheck");
							System.out.println("The function for postgres CREATE EXTENSION amcheck is created");
						}catch(Exception sql) {
							sql.printStackTrace();
						}
					}
				}
				}
					try{
						Enumeration vectEnu = createStringVector.elements();
						while(vectEnu.hasMoreElements())
						{
						  String prstmt = null;
						  String schemaName = null;
						  StringBuffer sb = null;
						  String temp = null;
						  String tName=null;
						  try{
							  createstring = ((String)vectEnu.nextElement()).trim();
							  prstmt = createstring.toLowerCase();
							  boolean justExecute = false;
							  boolean createOrReplace = false;
							  try {
								  // The prefix is stripped so the tokenizer sees the object kind
								  // and then the name; e.g. "CREATE TABLE Foo (id INT)" gives temp
								  // "TABLE" and schemaName "foo".
								  if (prstmt.startsWith("create or replace ")) {
									  prstmt = createstring.substring(17);
									  createOrReplace = true;
								  }
								  else if (prstmt.startsWith("create ")) {
									  prstmt = createstring.substring(6);
								  } else {
									  justExecute = true;
								  }
								  if (!justExecute) {
									  StringTokenizer stoken = new StringTokenizer(prstmt, " (");
									  if (stoken.hasMoreTokens()) {
										  temp = stoken.nextToken();
									  }
									  if (stoken.hasMoreTokens()) {
										  schemaName = stoken.nextToken();
										  tName = schemaName;
										  schemaName = schemaName.toLowerCase().trim();
									  }
								  }
							  }catch(Exception anye){
								  System.err.println(NmsUtil.GetString("Exception occured while parsing string")+anye.getMessage());
							  }
							  // A CREATE whose name could not be parsed still runs through the
							  // schemaName == null branch.
							  if (schemaName != null && (!tablesPresent.contains(schemaName) || createOrReplace))
							  {
								  stmt.execute(createstring);
								  System.out.println(NmsUtil.GetString("Created "+temp)+" "+tName);
							  } else if (schemaName == null) {
								  stmt.execute(createstring);
							  }
						  }catch(SQLException ex){
						      String mess = ex.getMessage();
							  mess = mess.toLowerCase();
							  int ecode = ex.getErrorCode();
							  // Messages with "already", "duplicate", "unique" or "conflicts" and
							  // codes 955 and 2714 count as an object that already exists;
							  // anything else marks the run as failed.
							  if(!isErrorMessageInList(mess) && ecode != 955 && ecode != 2714)
							  {
								  System.err.println(NmsUtil.GetString("Exception in creating table "));
								  System.err.println(NmsUtil.GetString("Statement being executed was :")+createstring);
								  System.err.println(mess);
								  ex.printStackTrace();
								  tablesAllRight = false;
						 	  }
						      // Code 1911 on MS SQL triggers the collation error page after the
						      // loop.
						      if(System.getProperty("am.dbserver.type").equalsIgnoreCase("mssql") && ecode == 1911) {
						    	  isCollationCS = true;
						      }
						  }
                       }         
			        }catch (Exception ex){
						ex.printStackTrace();
					}
			        finally
			        {
			        	try
			        	{
			        		if(stmt != null)
			        		{
			        			stmt.close();
			        		}
			        	}
			        	catch (Exception ex){
							System.err.println(NmsUtil.GetString("Exception in closing Statement ")+ex.getMessage());
						}
			        }
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The collation page is shown, but the JVM exits only if tablesAllRight is also false.
		if(isCollationCS){
			Map<String,String> qlink = new HashMap<String,String>();
			StringBuilder message=new StringBuilder("Case-sensitive collation used in MS SQL backend database. Use any case-insensitive collation to proceed.");
			AMServerStartup.consolePrintStr(message.toString());
			AMErrorPage.writeStartupAction("Database Type: " + System.getProperty("am.dbserver.type") + " :: " + message);

			qlink.put(FormatUtil.getString("am.webclient.quicklinks.kb.sysrequirements.db.link"),FormatUtil.getString("am.webclient.quicklinks.kb.sysrequirements.db.text"));
			message.append(AMErrorPage.getQLinksDiv("Quick Links", qlink));
			AMServerStartup.openErrorPage(message.toString());
		}
		// The exit comes after all modules, so every failed statement has been printed first.
		if(!tablesAllRight){
			exitWebNMS(NmsUtil.GetString("All The Tables were not created properly."), null);
		}
	}

	private void createIndices(boolean createIndices)
	{
		createIndices(createIndices,null);
	}

	/**
	 * Does nothing when -no_index was given; otherwise each module's index lines run on the given
	 * connection or the module's own.
	 */
	public void createIndices(boolean createIndices,Connection con)
	{
		if(!createIndices)
		{
			return;
		}

		Connection givenCon = con;
		try
		{		
			Enumeration indexKeyEnu = index.keys();
			while ( indexKeyEnu.hasMoreElements() ) 
			{
				String modulename = (String)indexKeyEnu.nextElement();			
				Vector createIndexVector = (Vector)index.get(modulename);
				if(createIndexVector != null && createIndexVector.size()>0)
				{
					if(givenCon == null)
					{
						con = (Connection)connectTable.get(modulename);
					}
					createIndexForTheGivenStatements(con,createIndexVector);
				}				
			}	
		}		
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}

	/**
	 * Reads the existing index names (uppercased) from the PostgreSQL or SQL Server catalog, then
	 * runs each statement whose third whitespace token is not among them. E.g. "CREATE INDEX idx_a
	 * ON t(a)" checks "IDX_A"; in "CREATE UNIQUE INDEX x ..." the third token is "INDEX", so the
	 * statement runs and a duplicate error is tolerated. Index failures are printed but never stop
	 * startup.
	 */
	private void createIndexForTheGivenStatements(Connection con,Vector createIndexVector)
	{
		String [] errorMessages = {"already", "duplicate", "unique"};
		String indexstring = "";
		Statement stmt = null;
		List<String> indexList = new ArrayList<String>();
		ResultSet rs = null;
		try {
			String indexQuery = "SELECT relname AS INDEX_NAME FROM pg_index JOIN pg_class ON pg_index.indexrelid=pg_class.oid JOIN pg_namespace ON pg_class.relnamespace=pg_namespace.oid WHERE pg_namespace.nspname='public'"; //NO I18N
			if ("mssql".equalsIgnoreCase(System.getProperty("am.dbserver.type"))) {
				indexQuery = "SELECT si.name AS INDEX_NAME FROM sysobjects so, sysindexes si WHERE so.id=si.id AND so.xtype='u' AND si.indid>0 AND si.indid<255 AND (si.status & 64)=0 AND (si.status & 2048)=0 AND (si.status & 4096)=0"; //NO I18N
			}
			// The type property picks the catalog query; anything other than mssql uses the
			// PostgreSQL one.
			rs = con.createStatement().executeQuery(indexQuery);
			while (rs.next()) {
				indexList.add(rs.getString(1).toUpperCase());
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					// Closing the statement behind rs also closes rs.
					rs.getStatement().close();
				}
			}
			catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		try
		{
			String[] index;
			stmt = con.createStatement();
			Enumeration indexStringEnu = createIndexVector.elements();
			while(indexStringEnu.hasMoreElements())
			{
				indexstring = (String)(indexStringEnu.nextElement());
				try{
					index = indexstring.split("\\s+");
					if(!indexList.contains(index[2].toUpperCase())){
						stmt.execute(indexstring);
					}
				}
				catch(SQLException ex){
					String mess = ex.getMessage();
					mess = mess.toLowerCase();					
					int ecode = ex.getErrorCode();
					// Messages with "already", "duplicate" or "unique", "already exists on table",
					// and codes 955, 1408 and 1913 count as an index that already exists and are
					// silently skipped.
					if (mess.indexOf(errorMessages[0]) >= 0 || mess.indexOf(errorMessages[1]) >= 0 || mess.indexOf(errorMessages[2]) >= 0 || mess.indexOf("already exists on table") != -1 || ecode == 955 || ecode == 1408 || ecode == 1913 ) 
					{
							
					} 
					else 
					{
						System.err.println(NmsUtil.GetString("Exception while creating database table index.Unable to create index as specified by ")+indexstring);
						System.err.println(mess);
					}
				}
			}		
        }catch (Exception e)
        {
        	e.printStackTrace();
        }finally
        {
        	try
        	{
        		if(stmt != null)
        		{
        			stmt.close();
        		}
        	}catch (Exception e) 
        	{
        		System.err.println(NmsUtil.GetString("Exception while trying to close Statement ")+ e.getMessage());
        	}
        }
	}
	
	/**
	 * Closes every stored connection; a failure on one is printed and the rest still close, though
	 * the table keeps its entries.
	 */
	public void closeAllConnections()
	{
		Enumeration en = connectTable.elements();
		while(en.hasMoreElements())
		{
			try
			{
				Connection conn = (Connection)en.nextElement();
				conn.close();
			}
			catch (Exception e) {
				System.err.println(NmsUtil.GetString("Exception on closing connection ")+e.getMessage());
			}
		}
	}

	/**
	 * Case-sensitive substring test on a message the caller has already lowercased, e.g. "relation
	 * \"x\" already exists" returns true.
	 */
	private boolean isErrorMessageInList(String mess)
	{
		String[] errorMessages = {"already", "duplicate", "unique", "conflicts"};
		
		for (int i = 0; i < errorMessages.length; i++)
		{
			if (mess.indexOf(errorMessages[i]) != -1)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Acts only on the first module URL with "postgresql" past index 0, passing it to
	 * CreateWebNmsDB.main unless PGSQL_PORT_CHECKSTATUS is "false"; the break limits it to one
	 * call.
	 */
	private void checkForDBServerPresence(String rootDir)
	{
		Hashtable urlTable = parser.getURLTable();
		Enumeration en = urlTable.elements();
		while (en.hasMoreElements()) 
		{
			String entries = (String) en.nextElement();

			if(entries.indexOf("postgresql")>0)
			{
				String[] arg = { "NMS_HOME", rootDir, "URL", entries,
						"CREATE_DB", "true" };
				if(System.getProperty("PGSQL_PORT_CHECKSTATUS") != null && System.getProperty("PGSQL_PORT_CHECKSTATUS").equals("false"))
					System.out.println("PGSQL port check is false");
				else
					CreateWebNmsDB.main(arg);
				break;
			}
		}
	}

	/**
	 * Prints the message and the trace, stops the database through CreateWebNmsDB and exits with
	 * status 1, so code after a call never runs.
	 */
	private void exitWebNMS(String message, Exception e) {
		System.err.println(message);
		if (e != null) {
			e.printStackTrace();
		}
		System.err.println(NmsUtil.GetString("Exiting Web NMS"));
		CreateWebNmsDB.stopMysqld();
		System.exit(1);
	}
	
	/**
	 * Defaults to true, so a lost connection or a failed query lets creation go ahead; it is false
	 * only when IS_MEMBER yields false or SQL NULL, which getBoolean reads as false.
	 */
	private static boolean checkIfMSSQLUserIsDBO(){
		boolean toreturn = true;
		CustomDBConnectionUtil conn=null;
		ResultSet rs=null;
		try{
			conn = CustomDBConnectionUtil.getInstance();			
			if(conn.getConnectionStatus()){
				rs = conn.executeQueryStmt("SELECT IS_MEMBER('db_owner') AS ROLE;"); //NO I18N
                if(rs.next())
                {
                	toreturn = rs.getBoolean("ROLE"); //NO I18N
                }
                StartUtil.printStr("CreateSchema :: Current user dbo status : "+toreturn); //NO I18N
			}
		}catch(Exception e){
			StartUtil.printStr("CreateSchema :: checkIfMSSQLUserIsDBO :: check skipped due to exception :: Message : "+e.getMessage()); //NO I18N
			e.printStackTrace();
			return toreturn;
		}finally{
			CustomDBConnectionUtil.closeResultSet(rs);
		}
		return toreturn;
	}

	/**
	 * True only when DATABASEPROPERTYEX reports exactly "READ_ONLY"; no connection or any error
	 * yields false.
	 */
	public static boolean isMssqlDatabaseReadOnly(String dbname) {
		boolean toreturn = false;
		CustomDBConnectionUtil conn = null;
		ResultSet rs = null;
		try {
			conn = CustomDBConnectionUtil.getInstance();
			if (conn.getConnectionStatus()) {
				rs = conn.executeQueryStmt("SELECT DATABASEPROPERTYEX('" + dbname + "', 'Updateability') as UPDATEABILITY;"); //NO I18N
				if (rs.next()) {
					toreturn = "READ_ONLY".equals(rs.getString("UPDATEABILITY")); //NO I18N
				}
				StartUtil.printStr("CreateSchema :: DB READ ONLY : " + toreturn); // No OutPut
			}
		} catch (Exception e) {
			StartUtil.printStr("CreateSchema :: isMssqlDatabaseReadOnly :: check skipped due to exception :: Message : " + e.getMessage()); // No OutPut
			e.printStackTrace();
		} finally {
			CustomDBConnectionUtil.closeResultSet(rs);
		}
		return toreturn;
	}
	/**
	 * Turns known database error text, or the marker strings passed by createDataBaseAMDB_MSSQL,
	 * into a console line and an HTML error page, then stops the database and shuts the server
	 * down. The credential texts apply to any database type; the rest apply only when the type is
	 * exactly lowercase "mssql". Unrecognized text and null do nothing.
	 */
	private static void handleDBAuthFailure(String error){
		if(error != null) {
			try {
				String dbparams_filedir = System.getProperty("webnms.rootdir") + File.separator + "conf" + File.separator; //NO I18N
				String dbparams_filepath = new File(dbparams_filedir + "database_params.conf").getCanonicalPath(); //NO I18N
				String message = null, consoleLog = "";
				StringBuilder sb = new StringBuilder();
				List<String> list = new ArrayList<String>();
				Map<String, String> qlink = new HashMap<String,String>();
				if(error.contains("password authentication failed") || error.contains("Access denied for user")) { //NO I18N
					message = "SQL credentials failed while connecting to database. Please check it in " + dbparams_filepath + " file and try again."; // No OutPut
					consoleLog = message;
				} else if("mssql".equals(System.getProperty("am.dbserver.type"))) {
					if("MSSQL_DBO_ROLE_VIOLOATED".equals(error)) { // No OutPut
						consoleLog = "MS SQL user should have the 'db_owner' role. Please check it in " + dbparams_filepath + " file and try again."; // No OutPut
						sb.append(consoleLog);
					} else if(error.contains("CREATE DATABASE permission denied in database 'master'")) { // No Need to transalte
						consoleLog = "'CREATE ANY DATABASE' permission required for user login. Please check the user in " + dbparams_filepath + " file and try again."; // No OutPut
						sb.append(consoleLog);
					} else if("MSSQL_READ_ONLY".equals(error)) { // No OutPut
						consoleLog = "Unable to perform write operations. Check whether the database '" + dbName() + "' is in 'Read-Only' state."; // No OutPut
						sb.append(consoleLog);
					} else if ((error.contains("TCP/IP") && (error.contains("connect timed out") || error.contains("Connection refused")))|| error.contains("Network error IOException")) { // No Need to transalte
						consoleLog = "Unable to connect with Applications Mananger database server.";//no i18n
						sb.append(consoleLog);
						list.add("Check the availability of Applications Manager's database server.");//no i18n
						list.add("Check the host mentioned in 'database_params.conf' file(located under <i>"+ dbparams_filedir + "</i> directory) is reachable or not.");//no i18n
						list.add("Verify the host details mentioned in 'database_params.conf' file located under <i>"+ dbparams_filedir + "</i> directory.");//no i18n
						sb.append(AMErrorPage.getOListDiv("Try any of these solutions", list));//no i18n
						qlink.put("https://pitstop.calvodex.com/portal/en/kb/articles/modify-mssql-server-details-currently-used-in-applications-manager","Modify MS SQL server details currently used in Applications Manager");//no i18n
					} else if (error.contains("DB server closed connection")) { // No Need to transalte
						consoleLog = "SSL encryption may be enabled on SQL Server."; // No Need to transalte
						sb.append(consoleLog);
						list.add("Please add 'ssl=request' in url value mentioned in 'database_params.conf' file(located under <i>" + dbparams_filedir + "</i> directory) and try again."); // No OutPut
						sb.append(AMErrorPage.getOListDiv("Try this solution", list));
					}
					// Quick Links are added only when one of the MS SQL branches wrote text; the
					// credential branch sets message directly.
					if(sb.length() != 0){
						qlink.put("https://pitstop.calvodex.com/portal/en/kb/articles/i-am-unable-to-install-or-start-the-applications-manager-using-microsoft-sql-server-database-as-backend","Issues while installing or starting Applications Manager with Microsoft SQL Server backend database");//no i18n
						sb.append(AMErrorPage.getQLinksDiv("Quick Links", qlink));
						message = sb.toString();
					}
				}
				if(message != null) {
					StartUtil.printStr("SQL Error Message: " +error); // No OutPut
					AMErrorPage.writeStartupAction("Database Type: " + System.getProperty("am.dbserver.type") + " :: " + consoleLog); // No Need to transalte
					AMServerStartup.consolePrintStr(consoleLog);
					AMServerStartup.openErrorPage(message);
					AMErrorPage.updateAPMStartupDetailsFile(consoleLog);
					CreateWebNmsDB.stopMysqld(true);
					AMServerStartup.shutdownApm();
                }	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * First applies the text-based handler to the exception message, then, for an SQLException on
	 * MS SQL, picks advice by error code. An error page and shutdown follow only when a code
	 * branch matched.
	 */
	private static void handleDBAuthFailure(Exception ex) {
		try {
			handleDBAuthFailure(ex.getMessage()); // No OutPut
			String message = null, consoleLog = "";
			int code = 0;
			String dbparams_dir = new File(System.getProperty("webnms.rootdir") + File.separator + "conf" + File.separator).getCanonicalPath(); //NO I18N
			if(ex instanceof SQLException) {
				code = ((SQLException) ex).getErrorCode();
				StringBuilder sb = new StringBuilder();
				List<String> list = new ArrayList<String>();
				Map<String, String> qlinks = new HashMap<String, String>();
				if("mssql".equals(System.getProperty("am.dbserver.type"))) {
					if(code == MS_CANNOT_OPEN_DB || code == MS_DB_FILE_CHECKSUM_MISMATCH || code == MS_CANNOT_FIND_MDF_FILE_PATH || code == MS_MDF_OR_LDF_FILE_TRUNCATED || code == MS_MDF_OR_LDF_PRIMARY_FILE_MISMATCH || code == MS_INVALID_DB_FILE_HEADER|| code == MS_INCONSISTENCY_DETECTED || code == MS_ERROR_WHILE_PROCESSING_LOG) {
						consoleLog = "Unable to connect with database '" + dbName() + "' due to invalid database files.\n";
						sb.append(consoleLog);
						list.add("Check for errorcode '"+code+"'");
						list.add("Drop the pointed DB and its files from physical disk and restart Applications Manager. (All old data will be lost.)");//no i18n
						list.add("Rename the database name in database_params.conf file located under <i>" + dbparams_dir + "</i> directory.");
						// Only these four codes get a link to the documentation page for that
						// code.
						if(code == MS_DB_FILE_CHECKSUM_MISMATCH || code == MS_CANNOT_FIND_MDF_FILE_PATH || code == MS_INCONSISTENCY_DETECTED || code == MS_ERROR_WHILE_PROCESSING_LOG) {
							String link = "https://docs.microsoft.com/en-us/sql/relational-databases/errors-events/mssqlserver-" + code + "-database-engine-error?view=sql-server-ver15";
							qlinks.put(link, "Learn more about SQL server error code  " + code);
						}
						sb.append(AMErrorPage.getOListDiv("Try any of these solutions", list));
					}
					else if(code == MS_CANNOT_CREATE_MDF_LDF_FILE) {
						// Takes the first single-quoted text of the message as the file path, e.g.
						// "... 'C:\data\amdb.mdf' ..." gives file amdb.mdf in directory C:\data.
						String error = ex.getMessage();
						int firstindex = error.indexOf("'") + 1;
						String filepath = error.substring(firstindex, error.indexOf("'", firstindex));
						File file = new File(filepath);
						String dirhtml = file.getParent() == null ? ("from <i>" + filepath + "</i>") : ("from <i>" + file.getParent() + "</i>") ; //no i18n
						consoleLog = "Unable to create database '" + dbName() + "'. Please check for errorcode " + code +".\n";
						sb.append(consoleLog);
						list.add("Delete the existing " + file.getName() + " file " + dirhtml + " and try again.");//no i18n
						list.add("Rename the database name in database_params.conf file located under <i>" + dbparams_dir + "</i> directory.");//no i18n
						sb.append(AMErrorPage.getOListDiv("Try any of these solutions", list));
					}
					else if(code == MS_LOGIN_FAILED || code == MS_LOGIN_FROM_UNTRUSTED_DOMAIN) {
						consoleLog = "Unable to login with database '" + dbName() + "' due to integrated authentication failure."; // No OutPut
						if(code == MS_LOGIN_FAILED) {
							consoleLog = "Unable to login with database '" + dbName() + "' due to SQL authentication failure.";//no i18n
						}
						sb.append(consoleLog);
						list.add("Check for errorcode '"+code+"'");
						list.add("Check authentication mode in configured SQL server and in Applications Manager.");
						list.add("Check for the credentials mentioned in 'database_params.conf' file located under <i>" + dbparams_dir + "</i> directory.");
						sb.append(AMErrorPage.getOListDiv("Try these solutions", list));
						
						String link = "https://docs.microsoft.com/en-us/sql/relational-databases/errors-events/mssqlserver-" + code + "-database-engine-error?view=sql-server-ver15";
						qlinks.put(link, "Learn more about SQL server error code  " + code);
					}
					else if(code == MS_LOGIN_PASSWORD_EXPIRED) {
						consoleLog = "Unable to login with database '" + dbName() + "' due to SQL credentials expired."; // No OutPut
						sb.append(consoleLog);
						list.add("Check for errorcode '"+code+"'");
						list.add("Check for the credentials mentioned in database_params.conf file located under <i>" + dbparams_dir + "</i> directory.");
						sb.append(AMErrorPage.getOListDiv("Try these solutions", list));
						
					}
					if(sb.length() != 0){
						qlinks.put("https://pitstop.calvodex.com/portal/en/kb/articles/modify-mssql-server-details-currently-used-in-applications-manager","Modify MS SQL server details currently used in Applications Manager");//no i18n
						sb.append(AMErrorPage.getQLinksDiv("Quick Links", qlinks));
						message = sb.toString();
					}
				}
			}
			if(message != null) {
				StartUtil.printStr("Exception Message: " + ex.getMessage()); // No OutPut
				AMErrorPage.writeStartupAction("Database Type: " + System.getProperty("am.dbserver.type") + " :: " + consoleLog + " :: Error Code: " + code); // No Need to transalte
				AMServerStartup.consolePrintStr(consoleLog);
				AMServerStartup.openErrorPage(message);
				AMErrorPage.updateAPMStartupDetailsFile(consoleLog);
				CreateWebNmsDB.stopMysqld(true);
				AMServerStartup.shutdownApm();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns "" until createDataBaseAMDB_MSSQL has recorded a name, so messages then show empty
	 * quotes.
	 */
	public static String dbName() {
		return databaseName == null ? "" : databaseName;
	}
	/**
	 * Looks the name up in sys.databases through CustomDBConnectionUtil; it is false when there is
	 * no row, no connection or an exception.
	 */
	private static boolean checkIfDBExists(String databasename) {
		boolean toReturn = false;
		CustomDBConnectionUtil conn = null;
		ResultSet rs = null;
		try {
			conn = CustomDBConnectionUtil.getInstance();
			if (conn.getConnectionStatus()) {
				rs = conn.executeQueryStmt("SELECT name FROM sys.databases WHERE name = '" + databasename + "'"); // No OutPut
				if(rs.next()) {
					toReturn = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CustomDBConnectionUtil.closeResultSet(rs);
		}
		return toReturn;
	}
}
