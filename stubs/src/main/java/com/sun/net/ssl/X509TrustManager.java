// Stands in for the JDK's removed com.sun.net.ssl.X509TrustManager: decides whether a
// certificate chain is trusted; SSLContext hands its answers on to javax.net.ssl.
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager
{
	public boolean isClientTrusted(X509Certificate[] chain);

	public boolean isServerTrusted(X509Certificate[] chain);

	public X509Certificate[] getAcceptedIssuers();
}
