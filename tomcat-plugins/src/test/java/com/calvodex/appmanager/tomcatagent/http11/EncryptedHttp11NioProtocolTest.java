/*
 * Starts an embedded Tomcat whose only connector is an https EncryptedHttp11NioProtocol, set up
 * through string properties as server.xml would set it, then makes one request and returns its
 * status. Each test writes a PKCS12 keystore under the class's temporary home and passes a
 * keystore password, given encrypted or not. Each test expects 404, because the empty context has
 * nothing at /none, so any HTTP status at all shows the TLS handshake worked and the keystore
 * opened. The tomcat field carries each test's server to the @After stop.
 */
package com.calvodex.appmanager.tomcatagent.http11;

import static org.junit.Assert.assertEquals;

import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.DummySSLSocketFactory;
import com.calvodex.appmanager.Fixtures;

import java.io.File;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An https connector of EncryptedHttp11NioProtocol whose keystore password is given
 * encrypted with AMEncryption (the installation's key in a home of the test's own).
 */
public class EncryptedHttp11NioProtocolTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	Tomcat tomcat;

	@BeforeClass
	public static void setHome() throws Exception {
		// Done once in @BeforeClass, so the property is in place before any test encrypts or
		// starts Tomcat.
		System.setProperty("webnms.rootdir", home.newFolder("working").getPath());
	}

	@After
	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	static File keystore(String password) throws Exception {
		// The file name comes from the password, so each test gets its own keystore file, e.g.
		// appmanager.p12.
		return Fixtures.keystore(new File(home.getRoot(), password + ".p12"), "localhost", password);
	}

	/** Starts Tomcat with the connector as server.xml would set it and answers the status of an https request. */
	int httpsStatus(File keystore, String keystorePass) throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(home.newFolder().getPath());
		Connector connector = new Connector(EncryptedHttp11NioProtocol.class.getName());
		// Port 0 lets the system pick a free port, and getLocalPort() reads it back after start.
		connector.setPort(0);
		connector.setScheme("https");
		connector.setSecure(true);
		connector.setProperty("SSLEnabled", "true");
		connector.setProperty("keystoreFile", keystore.getPath());
		connector.setProperty("keystorePass", keystorePass);
		tomcat.setConnector(connector);
		tomcat.addContext("", home.getRoot().getPath());
		tomcat.start();
		HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:" + connector.getLocalPort() + "/none").openConnection();
		con.setSSLSocketFactory(new DummySSLSocketFactory());
		return con.getResponseCode();
	}

	@Test
	public void keystorePasswordGivenEncrypted() throws Exception {
		assertEquals(404, httpsStatus(keystore("k3yst0re-pw"), AMEncryption.encrypt("k3yst0re-pw")));
	}

	@Test
	public void passwordThatDoesNotDecryptFallsBackToAppmanager() throws Exception {
		// The keystore really opens with appmanager, so a 404 here means the connector used that
		// password instead of the string it was given.
		assertEquals(404, httpsStatus(keystore("appmanager"), "not-encrypted"));
	}
}
