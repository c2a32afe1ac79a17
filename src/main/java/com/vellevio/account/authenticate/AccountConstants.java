package com.vellevio.account.authenticate;

/**
 * Keys and values shared by the account classes. The key strings name stored account user data and
 * bundle extras, so renaming one leaves values already saved under the old string unreadable.
 */
public interface AccountConstants {
	/**
	 * Auth token type
	 */

	public static final String authTokenType = "ccs";

    /**
     * Original server to which the account was added
     */
    public static final String originalServerKey = "keyAccountOriginalServer";

    /**
     * Popular server url key;
     */
    public static final String  serverKey = "bundleServer";  
	
	/**
	 * Popular username key
	 */
	public static final String usernameKey = "bundleUsername";
	
	/**
	 * Popular clientid key
	 */
	public static final String clientIdKey = "bundleClientId";
	
	/**
     * Certificate
     */
    public static final String certificateKey = "bundleCertificate";
    
    /**
     * Client Certificate
     */
    public static final String clientCertificateKey = "bundleClientCertificate";
    
    /**
     * Signer Certificate Key
     */
    public static final String signerCertificateKey = "bundleSignerCertificate";
    
    /**
     * Key for the configuration type
     */
    public static final String configurationTypeKey = "keyConfigurationType";
    
    /**
     * Manual configuration value
     */
    public static final String  manualConfigurationType = "manual";
    
    
    /**
     * Url key
     */
    public static final String  urlKey = "url";

	/**
	 * Type used for every AccountManager lookup; AccountHelper always works on the first account
	 * of this type.
	 */
	public static final String accountType = "com.vellevio.account.corporate";
	
	/**
     * TPM configuration type value
     */
    public static final String  tpmConfigurationType = "tpm";
    
    /**
     * Restriction key
     */
    public static final String  restrictionKey = "restriction";
	
	/**
     * Request code
     */
	public static final int requestCode = 648546454;
	
	
	public static final String userDataCertificatePasswordKey = "keyUserDataCertificatePassword";
	
	/**
	 * addAccount checks only whether this key is present, never its value.
	 */
	public static final String startFromAppKey =  "keyAccountStartFromApp";
	
	public static final String exceptionKey = "exception";
}
