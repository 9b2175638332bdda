/*
 * Checks that Commons HttpClient, going through CustomSSLProtocolSocketFactory, accepts a
 * self-signed certificate inside its validity window and refuses one that has expired. Each
 * certificate is generated fresh by keytool into a temporary folder and served through
 * SSLExample.fetch.
 */
package HTTPClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import javax.net.ssl.SSLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomSSLProtocolSocketFactoryTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// self-signed certificate for localhost made by keytool; startdate moves its validity window
	private String keystore(String name, String startdate) throws Exception
	{
		String ks = new File(dir.getRoot(), name).getPath();
		// keytool is taken from the running JDK rather than the PATH. With -validity 30 and
		// -startdate -1d, the window runs from yesterday to 29 days ahead.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30", "-startdate", startdate,
			"-storetype", "PKCS12", "-keystore", ks, "-storepass", "changeit").inheritIO().start();
		assertEquals(0, p.waitFor());
		return ks;
	}

	@Test
	public void fetchesPageOfCurrentlyValidSelfSignedCertificate() throws Exception
	{
		assertEquals("200 Hello over https", SSLExample.fetch(keystore("valid.p12", "-1d"), "changeit"));
	}

	@Test
	public void refusesExpiredCertificate() throws Exception
	{
		try
		{
			// A start 60 days back with 30 days of validity ended 30 days ago, so the handshake
			// must throw SSLException before fail is reached.
			SSLExample.fetch(keystore("expired.p12", "-60d"), "changeit");
			fail("expired certificate accepted");
		}
		catch (SSLException expected)
		{
		}
	}
}
