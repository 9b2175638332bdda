/*
 * fetch loads the PKCS12 keystore into a SunX509 key manager and builds a TLS context from it. It
 * then starts an HttpsServer on a system-chosen localhost port with one handler for the root path.
 * Next it makes the factory the https protocol for HttpClient, sends a GET for the root and
 * returns the status and body joined by a space. The server is stopped in finally whether or not
 * the request succeeds.
 */
package HTTPClient;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/*
* Example of CustomSSLProtocolSocketFactory: serves one page from a local HTTPS server whose key and
* certificate are in the given PKCS12 keystore, and fetches it with Commons HttpClient 3.1 over https
* built on the factory. Usage: SSLExample <keystore.p12> <storepass>
*/
public class SSLExample
{
	public static String fetch(String keystore, String pass) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystore);
		ks.load(in, pass.toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only key managers are supplied; the null trust managers and random source leave trust
		// and randomness to the provider's defaults.
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort() to build the URL.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", ex -> {
			byte[] page = "Hello over https".getBytes();
			// Sending page.length as the response length gives the client an exact Content-Length,
			// and closing the body ends the exchange.
			ex.sendResponseHeaders(200, page.length);
			OutputStream out = ex.getResponseBody();
			out.write(page);
			out.close();
		});
		server.start();
		try
		{
			// registerProtocol replaces https for every HttpClient request in this JVM, not just
			// this one. The 443 is only the default port; the explicit port in the URL overrides
			// it.
			Protocol.registerProtocol("https", new Protocol("https", new CustomSSLProtocolSocketFactory(), 443));
			GetMethod get = new GetMethod("https://localhost:" + server.getAddress().getPort() + "/");
			int status = new HttpClient().executeMethod(get);
			return status + " " + get.getResponseBodyAsString();
		}
		finally
		{
			// stop(0) closes without waiting for exchanges; by this point the response body has
			// already been read.
			server.stop(0);
		}
	}

	public static void main(String[] args) throws Exception
	{
		try
		{
			System.out.println("Fetched: " + fetch(args[0], args[1]));
		}
		catch (IOException e)
		{
			// SSLException is a subclass of IOException, so a refused certificate prints as
			// Refused instead of ending main with a stack trace.
			System.out.println("Refused: " + e);
		}
	}
}
