// Stands in for the JDK's removed com.sun.net.ssl.TrustManagerFactory: hands on to
// javax.net.ssl.TrustManagerFactory and gives its trust managers the old X509TrustManager form.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory
{
	private javax.net.ssl.TrustManagerFactory factory;

	private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory)
	{
		this.factory = factory;
	}

	public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException
	{
		return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
	}

	public void init(KeyStore ks) throws KeyStoreException
	{
		factory.init(ks);
	}

	public TrustManager[] getTrustManagers()
	{
		javax.net.ssl.TrustManager[] tms = factory.getTrustManagers();
		java.util.Vector result = new java.util.Vector();
		for (int i = 0; i < tms.length; i++)
		{
			if (tms[i] instanceof javax.net.ssl.X509TrustManager)
			{
				result.addElement(new X509Wrapper((javax.net.ssl.X509TrustManager) tms[i]));
			}
		}
		TrustManager[] out = new TrustManager[result.size()];
		result.copyInto(out);
		return out;
	}

	private static class X509Wrapper implements X509TrustManager
	{
		private javax.net.ssl.X509TrustManager tm;

		X509Wrapper(javax.net.ssl.X509TrustManager tm)
		{
			this.tm = tm;
		}

		public boolean isClientTrusted(X509Certificate[] chain)
		{
			try
			{
				tm.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
				return true;
			}
			catch (CertificateException ce)
			{
				return false;
			}
		}

		public boolean isServerTrusted(X509Certificate[] chain)
		{
			try
			{
				tm.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
				return true;
			}
			catch (CertificateException ce)
			{
				return false;
			}
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return tm.getAcceptedIssuers();
		}
	}
}
