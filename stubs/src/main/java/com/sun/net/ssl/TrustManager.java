// Stands in for the JDK's removed com.sun.net.ssl.TrustManager (the marker of trust managers).
package com.sun.net.ssl;

public interface TrustManager
{
}
