package HTTPClient;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClientError;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/*
* The custom ProtocolSocketFactory to implement a custom architecture
* @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory
*/
public class CustomSSLProtocolSocketFactory implements SecureProtocolSocketFactory {
    private SSLContext sslCntxt = null;

    private SSLContext mySSLContext(){
        if(sslCntxt == null){
            sslCntxt = createMySSLContext();
        }
        return sslCntxt;

    }

    private SSLContext createMySSLContext(){
        try{
            SSLContext cntxt = SSLContext.getInstance("SSL");
            cntxt.init(null, new TrustManager[]{new MyX509TrustManager(null)},
                    null);
            return cntxt;
        }
        catch(Exception ex){
            throw new HttpClientError(ex.toString());
        }
    }

    /**
     * Constructor for CustomSSLProtocolSocketFactory.
     */
    public CustomSSLProtocolSocketFactory(){
        super();
    }

    /**
     * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#createSocket(java.net.Socket,String, int, boolean)
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException{
      return mySSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

   /**
    * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(String, int, java.net.InetAddress, int)
    */
    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException{
        return mySSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
    }

    /**
    * Creates a new socket connected to the given host. A non-zero connection timeout from the
    * given parameters is applied as the read timeout of the created socket.
    *
    * @param host the host name/IP
    * @param port the port on the host
    * @param localAddress the local host name/IP to bind the socket to
    * @param localPort the port on the local machine
    * @param params {@link HttpConnectionParams Http connection parameters}
    *
    * @return Socket a new socket
    *
    * @throws IOException if an I/O error occurs while creating the socket
    * @throws UnknownHostException if the IP address of the host cannot be determined
    * @throws IllegalArgumentException if the connection parameters are null
    */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException{
        if (params == null)
            throw new IllegalArgumentException("Connection parameters may not be null.");
            int timeout = params.getConnectionTimeout();

            Socket socket = mySSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
            if(timeout != 0)
                socket.setSoTimeout(timeout);
            return socket;
    }

    /**
     * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(String, int)
     */
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException{
        return mySSLContext().getSocketFactory().createSocket(host, port);
    }

    /**
     * The class implementing my X509TrustManager
     * @see com.sun.net.ssl.X509TrustManager
     */
    public class MyX509TrustManager implements X509TrustManager{
        private X509TrustManager myTrustManager = null;

        public MyX509TrustManager(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException{
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance("SunX509");
            tmFactory.init(ks);
            TrustManager tm[] = tmFactory.getTrustManagers();
            if (tm.length > 0)
                myTrustManager = (X509TrustManager) tm[0];
            else
                throw new NoSuchAlgorithmException("SunX509 TrustManager not supported");
        }

        /**
         * @see com.sun.net.ssl.X509TrustManager#getAcceptedIssuers()
         */
        public X509Certificate[] getAcceptedIssuers(){
            return (myTrustManager.getAcceptedIssuers());
        }

        /**
         * @see com.sun.net.ssl.X509TrustManager#isClientTrusted(java.security.cert.X509Certificate[])
         */
        public boolean isClientTrusted(X509Certificate[] certificates){
            return (myTrustManager.isClientTrusted(certificates));
        }

        /**
         * @see com.sun.net.ssl.X509TrustManager#isServerTrusted(java.security.cert.X509Certificate[])
         */
        public boolean isServerTrusted(X509Certificate[] certificates){
            if ((certificates != null) && (certificates.length > 0)){
                X509Certificate cert = certificates[0];
                try{
                    cert.checkValidity();
                    return true;
                }
                catch (CertificateException cpe){
                    return false;
                }
            }
            return myTrustManager.isServerTrusted(certificates);
        }
    }
}
