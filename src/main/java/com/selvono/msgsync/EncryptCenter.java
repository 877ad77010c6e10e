/*
 * Process-wide holder of the server version and two host strings, used to decide whether traffic
 * for a URL is AES-encrypted. A URL qualifies when it contains either host, and encryption applies
 * only when the server version is exactly "AEM"; otherwise the JSON and response helpers return
 * their input unchanged. Http.request passes each 200 response to a POST through decryptXsimple.
 */
package com.selvono.msgsync;

import com.selvono.msgsync.util.AESOperator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class EncryptCenter {
	
	private static EncryptCenter instance = null;
	
	private String currentServerVersion = "";
	
	private String appHost = "";
	private String mchlHost = "";
	
	private EncryptCenter(){}
	
	public static EncryptCenter getInstance() {
		if(instance == null)
			instance = new EncryptCenter();
		return instance;
	}
	
	public void setCurrentServerVersion(String currentServerVersion) {
		this.currentServerVersion = currentServerVersion;
	}
	
	public String getCurrentServerVersion() {
		return currentServerVersion;
	}
	
	public void setAppHost(String appHost) {
		this.appHost = appHost;
	}
	
	public String getAppHost() {
		return appHost;
	}
	
	public void setMchlHost(String mchlHost) {
		this.mchlHost = mchlHost;
	}
	
	public String getMchlHost() {
		return mchlHost;
	}
	
	public boolean isMxmOrMchl(String url) {
		return url != null && (url.contains(appHost) || url.contains(mchlHost));
	}
	
	
	
	///////////////////////////////////////////////////////////////////
	////////////////////Encryption part as below///////////////////////
	///////////////////////////////////////////////////////////////////
	public final static String EM_LIST = "['AEM']";
	
	public String encryptForm(String url, Map<String, String> param) {
		String result = "";
		// Unlike encryptJson, a URL or version that does not qualify yields the initial empty
		// string rather than an encoded form.
		if(isMxmOrMchl(url) && "AEM".equals(currentServerVersion)) {
			result = encryptFormBody(param);
		}
		
		return result;
	}
	
	public String encryptJson(String url, String jsonStr) {
		String result = jsonStr;
		if(isMxmOrMchl(url)) {
			// A failed encryption yields null here, since encrypt swallows its exception.
			result = "AEM".equals(currentServerVersion) ? encrypt(jsonStr) : jsonStr;
		}
		return result;
	}
	
	public String decryptXsimple(String url, String xsimpleStr) {
		String result = xsimpleStr;
		if(isMxmOrMchl(url)) {
			result = "AEM".equals(currentServerVersion) ? decrypt(xsimpleStr) : xsimpleStr;
		}
		return result;
	}
	
	/**
	 * Encodes the map as a UTF-8 application/x-www-form-urlencoded body, then encrypts it. For
	 * example, {a=1, b=x y} gives a=1&b=x+y, in map iteration order. Any exception is swallowed,
	 * and body is returned as it stood at that point.
	 */
	public static String encryptFormBody(Map<String, String> param) {

        String body = "";
        try {
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            Iterator<Entry<String, String>> i = param.entrySet().iterator();
            while (i.hasNext()) {
                Entry<String, String> entry = i.next();
                postParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParams, "UTF-8");
            InputStream is = formEntity.getContent();
            body = inputStream2String(is);
            
            //处理加密
            body = AESOperator.encrypt(body);

        } catch (Exception e) {

        }
        return body;
    }
	
	/**
	 * Returns null when AESOperator.decrypt throws.
	 */
	public static String decrypt(String sSrc) {
        String result = null;
        try {
            result = AESOperator.decrypt(sSrc);
        } catch (Exception e) {
        }
        return result;
    }

    public static String encrypt(String sSrc) {
        String result = null;
        try {
            result = AESOperator.encrypt(sSrc);
        } catch (Exception e) {
        }
        return result;
    }
	
	/**
	 * Copies the stream one byte at a time and decodes the bytes with the platform default
	 * charset; the stream is not closed here.
	 */
	public static String inputStream2String(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = -1;
        while ((i = is.read()) != -1) {
            baos.write(i);
        }
        return baos.toString();
    }
	
}
