/*
 * Runs CreateSchema in a separate JVM on a DBToolHome, which is a copied home with its own
 * PostgreSQL database for each test. The first test compares tables and indexes with
 * DatabaseSchema.conf and then reruns the tool. The second turns on the bundled database case and
 * checks the generated users, the encrypted passwords, the database owner and both users' access.
 * The third points the URL at a port with no server and expects the tool to give up.
 */
package jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.adventnet.appmanager.util.AMEncryption;

public class CreateSchemaTest
{
	// every table and index of DatabaseSchema.conf in a new database; a second run creates and fails nothing
	@Test
	public void createsDatabaseTablesAndIndicesOnce() throws Exception
	{
		DBToolHome h = new DBToolHome("amb_t_create");
		assertEquals(h.output, 0, h.run("jdbc.CreateSchema", "NMS_HOME", "./"));
		assertTrue(h.output, h.output.contains("Created table InetService"));
		String schema = h.read("working/conf/DatabaseSchema.conf");
		// The regex takes each table name that follows BeginCreateSchema.
		Matcher m = Pattern.compile("BeginCreateSchema\\s+create table (\\w+)").matcher(schema);
		int count = 0;
		String tables = h.tables();
		while (m.find())
		{
			count++;
			// tables() pads the lower-case names with spaces, so " inetservice " matches only that
			// whole name and not a longer one containing it.
			assertTrue(m.group(1), tables.contains(" " + m.group(1).toLowerCase() + " "));
		}
		// The number of public tables must equal the number of schema entries, so the tool creates
		// no extra tables.
		assertEquals(count, tables.trim().split(" ").length);
		Matcher i = Pattern.compile("(?m)^create index (\\w+)").matcher(schema);
		while (i.find())
		{
			// Each index name must appear in pg_indexes exactly once. The name is lower-cased
			// because PostgreSQL folds unquoted identifiers to lower case.
			assertEquals(i.group(1), "1", h.sql("select count(*) from pg_indexes where indexname='" + i.group(1).toLowerCase() + "'"));
		}

		// On the second run the tables already exist, so a clean run must create nothing and
		// report no creation errors.
		assertEquals(h.output, 0, h.run("jdbc.CreateSchema", "NMS_HOME", "./"));
		assertFalse(h.output, h.output.contains("Created table"));
		assertFalse(h.output, h.output.contains("Exception in creating table"));
	}

	// bundled database: the db user and the read-only user get new passwords, written back encrypted, and own the database
	@Test
	public void bundledModeCreatesUsersWithEncryptedPasswords() throws Exception
	{
		DBToolHome h = new DBToolHome("amb_t_bundled");
		// Setting am.dbport.check=true makes this run take the bundled database path. The user
		// names are changed to prefixed ones so the test's users are its own.
		h.edit("conf/AMServer.properties", "am.dbport.check=false", "am.dbport.check=true");
		h.edit("working/conf/database_params.conf", "username postgres", "username amb_t_dbuser");
		h.edit("working/conf/database_params.conf", "ro_username=rouser", "ro_username=amb_t_rouser");
		// a key file without AMCryptKey: an error, and database_params.conf stays as it was (no empty encrypted password)
		String plain = h.read("working/conf/database_params.conf");
		// Commenting out the key line leaves the key file without AMCryptKey. Undoing it later
		// relies on edit replacing every "#AMCryptKey".
		h.edit("conf/DB_Crypt.properties", "AMCryptKey", "#AMCryptKey");
		assertNotEquals(h.output, 0, h.run("jdbc.CreateSchema", "NMS_HOME", "./"));
		assertEquals(plain, h.read("working/conf/database_params.conf"));
		h.edit("conf/DB_Crypt.properties", "#AMCryptKey", "AMCryptKey");
		assertEquals(h.output, 0, h.run("jdbc.CreateSchema", "NMS_HOME", "./"));
		assertTrue(h.output, h.output.contains("Created table BEFailOver"));

		String params = h.read("working/conf/database_params.conf");
		// After the run, the plain password line is gone and the superuser password is still
		// written in clear text.
		assertFalse(params, params.contains("password appmanager"));
		assertTrue(params, params.contains("su_password=" + DBToolHome.SU_PASSWORD));
		// The key is the base-16 AMCryptKey value; \w+ stops at the first character that is not
		// part of a word.
		byte[] key = AMEncryption.BASE16_DECODE(value(h.read("conf/DB_Crypt.properties"), "AMCryptKey=(\\w+)"));
		// The db password sits between encryptedpassword and AppModules on one line, while the
		// read-only one uses the key=value form.
		String dbPass = AMEncryption.decrypt_AES_CBC_withKey(key, value(params, "encryptedpassword (\\w+) AppModules"));
		String roPass = AMEncryption.decrypt_AES_CBC_withKey(key, value(params, "ro_encryptedpassword=(\\w+)"));
		// The APM_DB_ and APM_RO_ prefixes show that the tool generated these passwords itself.
		assertTrue(dbPass, dbPass.startsWith("APM_DB_"));
		assertTrue(roPass, roPass.startsWith("APM_RO_"));
		assertEquals("amb_t_dbuser", h.sql("select pg_get_userbyid(datdba) from pg_database where datname='amb_t_bundled'"));
		// The read-only user must be able to query, and the db user must be able to insert, each
		// logging in with the decrypted password.
		try (Connection c = DBToolHome.connect("amb_t_bundled", "amb_t_rouser", roPass))
		{
			c.createStatement().executeQuery("select * from InetService").close();
		}
		try (Connection c = DBToolHome.connect("amb_t_bundled", "amb_t_dbuser", dbPass))
		{
			c.createStatement().execute("insert into BEFailOver values ('localhost', 1, 'PRIMARY')");
		}
	}

	// a database server that does not answer: said so, and a non-zero exit
	@Test
	public void stoppedServerStopsWithError() throws Exception
	{
		DBToolHome h = new DBToolHome("amb_t_stopped");
		// Port 1 is expected to have no database server, so the tool must report that the server
		// does not answer and exit with a non-zero code.
		h.edit("working/conf/database_params.conf", "localhost:5432", "localhost:1");
		assertNotEquals(h.output, 0, h.run("jdbc.CreateSchema", "NMS_HOME", "./"));
		assertTrue(h.output, h.output.contains("does not answer"));
	}

	private static String value(String text, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		// The match is asserted first, so a missing line fails with the regex as the message
		// instead of an exception from group.
		assertTrue(regex, m.find());
		return m.group(1);
	}
}
