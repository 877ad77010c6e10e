package com.selvono.msgsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.selvono.stub.Aes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "AEM" mode: bodies to the app's hosts go out AES-encrypted as the server reads them, and the server's replies decrypt; foreign text decrypts to null. */
@RunWith(RobolectricTestRunner.class)
public class EncryptCenterTest {

	@Test
	public void aemAgainstTheServerSide() throws Exception {
		EncryptCenter ec = EncryptCenter.getInstance();
		// Only URLs under these two hosts are treated as the app's and encrypted.
		ec.setAppHost("http://mxm.test/mxm");
		ec.setMchlHost("http://mchl.test/mchl");
		ec.setCurrentServerVersion("AEM");
		try {
			String json = "{\"loginName\":\"张三\",\"pwd\":\"123456\"}";
			String sent = ec.encryptJson("http://mxm.test/mxm/login", json);
			assertFalse(sent.contains("123456"));
			assertEquals(json, Aes.decrypt(sent));
			assertEquals(json, ec.decryptXsimple("http://mchl.test/mchl/api", Aes.encrypt(json)));
			// Text that Aes did not produce decrypts to null rather than throwing.
			assertNull(ec.decryptXsimple("http://mxm.test/mxm/x", "bm90IGEgY2lwaGVy"));
		} finally {
			// EncryptCenter is a singleton, so its mode and hosts are reset for other tests.
			ec.setCurrentServerVersion("");
			ec.setAppHost("");
			ec.setMchlHost("");
		}
	}
}
