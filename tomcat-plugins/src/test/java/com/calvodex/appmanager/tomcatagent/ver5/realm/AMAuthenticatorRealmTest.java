/*
 * Builds one fixture for the whole class, then checks what AMAuthenticatorRealm.authenticate
 * returns for each kind of user. The fixture holds database users with bcrypt, older salted
 * SHA-512 and reversibly encrypted passwords, plus domain users mapped to two LDAP controllers.
 * roles() flattens the principal to name, roles and user id, so each check compares one string.
 * db, ldap and realm are static and shared by every test. Tests that change tables undo it in
 * finally, while some rows stay for the rest of the run: the migrated olduser hash, erin and
 * controller 3.
 */
package com.calvodex.appmanager.tomcatagent.ver5.realm;

import static org.junit.Assert.*;

import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.util.AMEncryption;
import com.calvodex.appmanager.Fixtures;
import com.calvodex.appmanager.tomcat.principal.APMUserPrincipal;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.catalina.core.StandardContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mindrot.jbcrypt.BCrypt;

/**
 * AMAuthenticatorRealm on users of a PostgreSQL database of its own (amtest_realm, tables made by
 * CreateSchema) and, for domain users, an in-memory LDAP directory (ldap and ldaps) standing in for the
 * domain controllers. No JNDI DataSource here: the realm falls back to AMConnectionPool.
 */
public class AMAuthenticatorRealmTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	static Connection db;
	static InMemoryDirectoryServer ldap;
	static AMAuthenticatorRealm realm = new AMAuthenticatorRealm();

	static void sql(String s) throws Exception {
		db.createStatement().execute(s);
	}

	static void user(int id, String name, String password, String group) throws Exception {
		// Each call hashes with a fresh bcrypt salt, stores RESTRICTEDADMIN 0 and gives the user
		// one group row.
		sql("INSERT INTO AM_UserPasswordTable (USERID,USERNAME,PASSWORD,ALGORITHM,RESTRICTEDADMIN) VALUES (" + id + ",'" + name + "','" + BCrypt.hashpw(password, BCrypt.gensalt()) + "','bcrypt',0)");
		sql("INSERT INTO AM_UserGroupTable VALUES ('" + name + "','" + group + "')");
	}

	@BeforeClass
	public static void setUp() throws Exception {
		db = Fixtures.createDB(home.newFolder("working"), "amtest_realm");
		realm.setContainer(new StandardContext());

		user(1, "admin", "adminpw", "ADMIN");
		user(2, "alice", "alicepw", "OPERATOR");
		sql("INSERT INTO AM_UserGroupTable VALUES ('alice','USERS')");
		// older salted hash: hex of SHA-512(salt + password), the salt kept encrypted
		byte[] d = MessageDigest.getInstance("SHA-512").digest("s4ltoldpw".getBytes("UTF-8"));
		sql("INSERT INTO AM_UserPasswordTable (USERID,USERNAME,PASSWORD,ALGORITHM,SALT) VALUES (3,'olduser','" + AMEncryption.BASE16_ENCODE(d) + "','SHA-512'," + DBQueryUtil.encode("'s4lt'") + ")");
		sql("INSERT INTO AM_UserGroupTable VALUES ('olduser','OPERATOR')");
		// reportadmin has an encrypted password, no ALGORITHM and no group row, yet internalUsers
		// expects the REPORTER role, so that role does not come from AM_UserGroupTable.
		sql("INSERT INTO AM_UserPasswordTable (USERID,USERNAME,PASSWORD) VALUES (100,'reportadmin','" + AMEncryption.encrypt("rpw") + "')");

		// domain users: bob on an ldap controller that permits admins, carol (delegated) and dave on an ldaps one (its
		// certificate names another host) that does not
		String ks = Fixtures.keystore(new File(home.getRoot(), "ldap.p12"), "dc1.example.com", "ldappw").getPath();
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Both listeners take port 0, and the real ports are read back with getListenPort when the
		// controllers are stored.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0),
				InMemoryListenerConfig.createLDAPSConfig("ldaps", 0, new SSLUtil(new KeyStoreKeyManager(ks, "ldappw".toCharArray(), "PKCS12", null), null).createSSLServerSocketFactory()));
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		ldap.startListening();
		// Controller 1 is plain LDAP with PERMISSION 1. Controller 2 is SSLENABLED on the ldaps
		// port with PERMISSION 0. Neither stores the directory password.
		sql("INSERT INTO AM_DOMAINCONTROLLERS (ID,DOMAINNAME,DNSHOST,PORT,DEFAULTNAMINGCONTEXT,AUTHENTICATION,SSLENABLED,STOREADPASSWORD,PERMISSION) VALUES "
				+ "(1,'example.com','localhost'," + ldap.getListenPort("ldap") + ",'dc=example,dc=com','LDAP',0,0,1),"
				+ "(2,'example.com','localhost'," + ldap.getListenPort("ldaps") + ",'dc=example,dc=com','LDAP',1,0,0)");
		// Each row is name, controller id and RESTRICTEDADMIN. User ids are 10 + index (bob 10,
		// carol 11, dave 12). Each user gets the LDAP password name-ldap, no stored password and
		// the group ADMIN.
		String[][] domainUsers = { { "bob", "1", "0" }, { "carol", "2", "1" }, { "dave", "2", "0" } };
		for (int i = 0; i < domainUsers.length; i++) {
			String u = domainUsers[i][0], dn = "uid=" + u + ",ou=people,dc=example,dc=com";
			ldap.add("dn: " + dn, "objectClass: inetOrgPerson", "uid: " + u, "cn: " + u, "sn: " + u, "userPassword: " + u + "-ldap");
			sql("INSERT INTO AM_UserPasswordTable (USERID,USERNAME,RESTRICTEDADMIN) VALUES (" + (10 + i) + ",'" + u + "'," + domainUsers[i][2] + ")");
			sql("INSERT INTO AM_UserGroupTable VALUES ('" + u + "','ADMIN')");
			sql("INSERT INTO AM_DOMAINUSER_MAPPER VALUES (" + (10 + i) + "," + domainUsers[i][1] + ",'" + dn + "')");
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		ldap.shutDown(true);
		db.close();
	}

	static String roles(String user, String password) {
		APMUserPrincipal p = (APMUserPrincipal) realm.authenticate(user, password);
		// E.g. alice, with groups OPERATOR and USERS and id 2, gives alice[OPERATOR, USERS]2; a
		// refused login gives null.
		return p == null ? null : p.getName() + Arrays.toString(p.getRoles()) + p.getUserId();
	}

	@Test
	public void localUsers() throws Exception {
		assertEquals("alice[OPERATOR, USERS]2", roles("alice", "alicepw"));
		assertEquals("admin[ADMIN]1", roles("local\\admin", "adminpw"));
		assertNull(roles("alice", "wrong"));
		assertNull(roles("nobody", "alicepw"));
	}

	@Test
	public void olderHashIsMigratedToBcryptAtLogin() throws Exception {
		assertNull(roles("olduser", "wrong"));
		assertEquals("olduser[OPERATOR]3", roles("olduser", "oldpw"));
		// After the good login the row must hold a bcrypt hash of oldpw and no salt, and the last
		// login must succeed through that new hash.
		ResultSet rs = db.createStatement().executeQuery("SELECT PASSWORD,ALGORITHM,SALT FROM AM_UserPasswordTable WHERE USERID=3");
		assertTrue(rs.next());
		assertEquals("bcrypt", rs.getString(2));
		assertNull(rs.getString(3));
		assertTrue(BCrypt.checkpw("oldpw", rs.getString(1)));
		assertEquals("olduser[OPERATOR]3", roles("olduser", "oldpw"));
	}

	@Test
	public void businessHoursRefuseLoginOutsideThem() throws Exception {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs 1 to 7, so today % 7 + 1 is the next day with wrap (3 gives 4, 7 gives
		// 1). Set 1 covers all of today, and set 2 covers all of the next day.
		sql("INSERT INTO AM_BUSINESSHOURSDETAILS VALUES (1," + today + ",'00:00','24:00'),(2," + (today % 7 + 1) + ",'00:00','24:00')");
		sql("INSERT INTO AM_USER_BUSINESSHOURSMAPPER VALUES (2,2,0)");
		assertNotNull("off unless enabled", roles("alice", "alicepw"));
		sql("INSERT INTO AM_GLOBALCONFIG VALUES ('am.admin.usermgmt.businessHours.enabled','true')");
		try {
			// With the switch on and only the next day's hours, alice is refused. Moving her to
			// set 1 lets her in, and type 1 refuses her because now falls inside those hours.
			assertNull(roles("alice", "alicepw"));
			sql("UPDATE AM_USER_BUSINESSHOURSMAPPER SET BUSINESSHOURSID=1");
			assertNotNull(roles("alice", "alicepw"));
			sql("UPDATE AM_USER_BUSINESSHOURSMAPPER SET BUSINESSHOURSTYPE=1"); // outside business hours only
			assertNull(roles("alice", "alicepw"));
		} finally {
			// Removing the switch and the mapping lets later tests log alice in without the hours
			// check. The hour sets themselves stay.
			sql("DELETE FROM AM_GLOBALCONFIG");
			sql("DELETE FROM AM_USER_BUSINESSHOURSMAPPER");
		}
	}

	@Test
	public void internalUsers() throws Exception {
		APMUserPrincipal p = (APMUserPrincipal) realm.authenticate("reportadmin", "rpw");
		assertTrue(p.isInternalUser());
		assertEquals("[REPORTER]", Arrays.toString(p.getRoles()));
		assertNull(realm.authenticate("reportadmin", "adminpw"));
		assertNull("no enterprise key was ever handed to this server", realm.authenticate("systemadmin_enterprise", "any"));
	}

	@Test
	public void domainUsersAuthenticateAgainstTheDirectory() throws Exception {
		// The part before the backslash is the controller id. bob on controller 1 keeps ADMIN and
		// gains USERS, carol (restricted) gets USERS, and dave on PERMISSION 0 controller 2 gets
		// OPERATOR instead of ADMIN.
		assertEquals("bob[ADMIN, USERS]10", roles("1\\bob", "bob-ldap"));
		assertEquals("carol[USERS]11", roles("2\\carol", "carol-ldap"));
		assertEquals("dave[OPERATOR]12", roles("2\\dave", "dave-ldap"));
		assertNull(roles("1\\bob", "bobpw"));
		// carol is mapped only to controller 2, and admin has no mapping, so both are refused
		// through controller 1.
		assertNull(roles("1\\carol", "carol-ldap"));
		assertNull(roles("1\\admin", "adminpw"));
	}

	@Test
	public void directoryDownFallsBackToStoredPasswordAfterAnotherFailedLogin() throws Exception {
		// Controller 3 sets STOREADPASSWORD 1. erin also gets a stored bcrypt password, so the
		// fallback has something to check.
		sql("INSERT INTO AM_DOMAINCONTROLLERS (ID,DOMAINNAME,DNSHOST,PORT,DEFAULTNAMINGCONTEXT,AUTHENTICATION,SSLENABLED,STOREADPASSWORD,PERMISSION) VALUES (3,'example.com','localhost',1,'dc=example,dc=com','LDAP',0,1,1)");
		user(13, "erin", "erinpw", "OPERATOR");
		sql("INSERT INTO AM_DOMAINUSER_MAPPER VALUES (13,3,'uid=erin,ou=people,dc=example,dc=com')");
		assertNull(roles("1\\bob", "wrong"));
		assertEquals("erin[OPERATOR]13", roles("3\\erin", "erinpw")); // nothing listens on port 1
	}

	@Test
	public void databaseErrorRefusesLogin() throws Exception {
		// Renaming the table makes the realm's group lookup fail, and the login must then give
		// null; the finally puts it back for every other test.
		sql("ALTER TABLE AM_UserGroupTable RENAME TO AM_UserGroupTable_off");
		try {
			assertNull(roles("alice", "alicepw"));
		} finally {
			sql("ALTER TABLE AM_UserGroupTable_off RENAME TO AM_UserGroupTable");
		}
	}
}
