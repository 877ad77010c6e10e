package com.selvono.msgsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** "AEM" mode: bodies to the app's hosts go out AES-encrypted and come back decrypted; foreign text decrypts to null. */
public class EncryptCenterTest {

	@Test
	public void aemRoundTripAndWrongInput() {
		EncryptCenter ec = EncryptCenter.getInstance();
		ec.setAppHost("http://mxm.test/mxm");
		ec.setMchlHost("http://mchl.test/mchl");
		ec.setCurrentServerVersionn("AEM");
		try {
			String json = "{\"loginName\":\"张三\",\"pwd\":\"123456\"}";
			String sent = ec.encryptJson("http://mxm.test/mxm/login", json);
			assertFalse(sent.contains("123456"));
			assertEquals(json, ec.decryptXsimple("http://mchl.test/mchl/api", sent));
			assertNull(ec.decryptXsimple("http://mxm.test/mxm/x", "bm90IGEgY2lwaGVy"));
		} finally {
			ec.setCurrentServerVersionn("");
			ec.setAppHost("");
			ec.setMchlHost("");
		}
	}
}
