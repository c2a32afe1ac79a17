/*
 * Holds connection and credential settings plus three optional certificates, and converts them to
 * and from an Android Bundle. toBundle stores every value as a string under the fixed keys below,
 * writing the flag as "1" or "0" and each certificate as Base64 text or null. The Bundle
 * constructor reads the same keys back and decodes them. The password is not written to the
 * Bundle, so a round trip leaves it null. The certificate setters take Base64 text and keep the
 * previous value when given null or an empty string.
 */
package com.vellevio.tpm;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Holds the settings of a TPM and converts them
 * to and from a Bundle.
 */
public final class TPM {
	private final String simpleName = TPM.class.getSimpleName();
	public static final String SERVER_KEY = "bundleServer";
	public static final String USERNAME_KEY = "bundleUsername";
	public static final String DISALLOW_PASSWORD_SAVE_KEY = "bundleDisallowPasswordSave";
	public static final String CLIENT_ID_KEY = "bundleClientId";
	public static final String CERTIFICATE_KEY = "bundleCertificate";
	public static final String CLIENT_CERTIFICATE_KEY = "bundleClientCertificate";
	public static final String SIGNER_CERTIFICATE_KEY = "bundleSignerCertificate";
	
	private String server;
	private String username;
	private String password;
	private boolean disallowPasswordSave = false;
	private String clientId;
	
	/**
	 * Null means the value was never set; toBundle passes it on as a null string.
	 */
	private byte[] certificate = null;
	private byte[] clientCertificate = null;
	private byte[] signerCertificate = null;
	
	public void setDisallowPasswordSave(boolean disallowPasswordSave) {
		this.disallowPasswordSave = disallowPasswordSave;
	}
	

	
	public byte[] getCertificate() {
		return certificate;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
	
	public TPM() {}
	
	public boolean isDisallowPasswordSave() {
		return disallowPasswordSave;
	}

	final void setCertificate(String encodedString) {
		// TextUtils.isEmpty covers both null and "", so either one leaves the current bytes in
		// place.
		if (!TextUtils.isEmpty(encodedString)) {
			certificate = Base64.decodeString(encodedString);
		}
	}
	
	final void setClientCertificate(String encodedString) {
		if (!TextUtils.isEmpty(encodedString)) {
			clientCertificate = Base64.decodeString(encodedString);
		}
	}



	public byte[] getClientCertificate() {
		return clientCertificate;
	}

	public String getClientId() {
		return clientId;
	}
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * @param encodedString is base64 encoded byte[]
	 */
	final void setSignerCertificate(String encodedString) {
		if (!TextUtils.isEmpty(encodedString)) {
			signerCertificate = Base64.decodeString(encodedString);
		}
	}
	
	public byte[] getSignerCertificate() {
		return signerCertificate;
	}
	
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(SERVER_KEY, server);
		bundle.putString(USERNAME_KEY, username);
		// The flag travels as a string rather than a boolean, and the Bundle constructor treats
		// only "1" as true.
		bundle.putString(DISALLOW_PASSWORD_SAVE_KEY, disallowPasswordSave ? "1" : "0");
		bundle.putString(CLIENT_ID_KEY, clientId);
		// new String uses the platform default charset, matching the getBytes() calls in the
		// Bundle constructor.
		bundle.putString(CERTIFICATE_KEY, certificate != null ?  new String(Base64.encodeToBytes(certificate)) : null);
		bundle.putString(CLIENT_CERTIFICATE_KEY, clientCertificate != null ?  new String(Base64.encodeToBytes(clientCertificate)) : null);
		bundle.putString(SIGNER_CERTIFICATE_KEY,  signerCertificate != null ?  new String(Base64.encodeToBytes(signerCertificate)) : null);
		return bundle;
	}
	
	public TPM(Bundle bundle) {
		this.server = bundle.getString(SERVER_KEY);
		this.username = bundle.getString(USERNAME_KEY);
		// Unlike the other keys, this one must be present in the bundle, because equals is called
		// on its value; toBundle always writes it.
		this.disallowPasswordSave = bundle.getString(DISALLOW_PASSWORD_SAVE_KEY).equals("1");
		this.clientId = bundle.getString(CLIENT_ID_KEY);
		// getString is called twice, once for the null check and once for decoding. The text is
		// turned back into bytes with the platform default charset before decoding.
		this.certificate = bundle.getString(CERTIFICATE_KEY) != null ?  Base64.decodeBytes(bundle.getString(CERTIFICATE_KEY).getBytes()) : null;
		this.clientCertificate = bundle.getString(CLIENT_CERTIFICATE_KEY)  != null ? Base64.decodeBytes(bundle.getString(CLIENT_CERTIFICATE_KEY).getBytes()) : null;
		this.signerCertificate = bundle.getString(SIGNER_CERTIFICATE_KEY) != null ? Base64.decodeBytes(bundle.getString(SIGNER_CERTIFICATE_KEY).getBytes()) : null;
	}
}
