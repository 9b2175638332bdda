/*
 * Runs Tomcat's NIO HTTP/1.1 connector but treats the configured keystore and truststore passwords
 * as encrypted. Each setter first sets the keystore type from FIPSUtil, then decrypts the value
 * through AMEncryption.decrypt, found by reflection, and passes the plain text to the parent. If
 * any step throws, the fixed default password is used.
 */
package com.calvodex.appmanager.tomcatagent.http11;

import com.adventnet.appmanager.util.FIPSUtil;

import org.apache.coyote.http11.Http11NioProtocol;

public class EncryptedHttp11NioProtocol extends Http11NioProtocol {

	@Override
    public void setKeystorePass(String pass) {
		try {
			super.setKeystoreType(FIPSUtil.getKeyStoreType());
			// The class and method are looked up by name when this runs, so a missing class or
			// method ends up in the catch below.
			pass = (String) Class.forName("com.adventnet.appmanager.util.AMEncryption").getMethod("decrypt", new Class[]{String.class}).invoke(new Object[0], pass);
			super.setKeystorePass(pass);
		}catch (Exception ex) {
			// This catch also covers a failure in the keystore type lookup above.
			ex.printStackTrace();
			// decryption failed, use the default password
			super.setKeystorePass("appmanager");
		}
	}
	
    @Override
    public void setTruststorePass(String pass) {
		try {
			// This sets the keystore type, not a truststore type, before decrypting the truststore
			// password.
			super.setKeystoreType(FIPSUtil.getKeyStoreType());
			pass = (String) Class.forName("com.adventnet.appmanager.util.AMEncryption").getMethod("decrypt", new Class[]{String.class}).invoke(new Object[0], pass);
			super.setTruststorePass(pass);
		}catch (Exception ex) {
			ex.printStackTrace();
			// decryption failed, use the default password
			super.setTruststorePass("appmanager");
		}
	}

}
