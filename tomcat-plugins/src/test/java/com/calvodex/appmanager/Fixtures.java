package com.calvodex.appmanager;

import static org.junit.Assert.assertEquals;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.nms.util.DBParamsParser;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import jdbc.CreateSchema;

/** What the tests of tomcat-plugins set up alike: a PostgreSQL database of their own and keystores. */
public class Fixtures {

	/**
	 * Creates the database name anew with the tables of DatabaseSchema.conf (made by CreateSchema), points
	 * conf/database_params.conf of the home working (made webnms.rootdir) at it and answers AMConnectionPool's
	 * connection, now to it.
	 */
	public static Connection createDB(File working, String name) throws Exception {
		String params = new String(Files.readAllBytes(new File("../server/working/conf/database_params.conf").toPath()), "UTF-8");
		File paramsFile = new File(working, "conf/database_params.conf");
		paramsFile.getParentFile().mkdirs();
		// Only the text /amdb of the shared file is replaced, so its JDBC URL must name the
		// database that way.
		Files.write(paramsFile.toPath(), params.replace("/amdb", "/" + name).getBytes("UTF-8"));
		System.setProperty("webnms.rootdir", working.getPath());
		DBParamsParser p = DBParamsParser.getLatestInstance(paramsFile);
		// Connects to the postgres database instead, since a database cannot be dropped over a
		// connection to itself.
		try (Connection c = DriverManager.getConnection(p.getURL().replace("/" + name, "/postgres"), p.getUserName(), p.getPassword()); Statement st = c.createStatement()) {
			// FORCE ends other connections to the old database; name goes in unquoted, so it must
			// be a plain identifier.
			st.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
			st.execute("CREATE DATABASE " + name);
		}
		AMConnectionPool.getConnection().close(); // another test's database may be open in this JVM
		Connection db = AMConnectionPool.getConnection();
		CreateSchema schema = CreateSchema.getInstance();
		// The schema is read from the repository's server/working, relative to the working
		// directory.
		schema.readDataBaseSchema("../server/working", false);
		schema.createTables(db, true);
		return db;
	}

	/** A PKCS12 keystore made by keytool: an RSA key pair whose certificate is issued to cn. */
	public static File keystore(File file, String cn, String password) throws Exception {
		// Waits for keytool; a nonzero exit fails the test, for example when the alias already
		// exists in file.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=" + cn,
				"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password).inheritIO().start().waitFor());
		return file;
	}
}
