// Stands in for the JDK's removed com.sun.net.ssl.SSLContext: hands on to javax.net.ssl.SSLContext;
// the old-style trust managers given to init() decide whether a peer is trusted.
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext
{
	private javax.net.ssl.SSLContext context;

	private SSLContext(javax.net.ssl.SSLContext context)
	{
		this.context = context;
	}

	public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException
	{
		return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
	}

	/**
	 * The key managers here are javax.net.ssl ones, whereas the JDK's
	 * com.sun.net.ssl.SSLContext.init took com.sun.net.ssl.KeyManager ones.
	 */
	public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException
	{
		javax.net.ssl.TrustManager[] tms = null;
		if (tm != null)
		{
			tms = new javax.net.ssl.TrustManager[tm.length];
			for (int i = 0; i < tm.length; i++)
			{
				tms[i] = new X509Bridge((X509TrustManager) tm[i]);
			}
		}
		context.init(km, tms, random);
	}

	public SSLSocketFactory getSocketFactory()
	{
		return context.getSocketFactory();
	}

	private static class X509Bridge implements javax.net.ssl.X509TrustManager
	{
		private X509TrustManager tm;

		X509Bridge(X509TrustManager tm)
		{
			this.tm = tm;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			if (!tm.isClientTrusted(chain))
			{
				throw new CertificateException("Client certificate not trusted");
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			if (!tm.isServerTrusted(chain))
			{
				throw new CertificateException("Server certificate not trusted");
			}
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return tm.getAcceptedIssuers();
		}
	}
}
