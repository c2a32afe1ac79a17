/*
 * Static helpers that read the app's debuggable flag and replace the default HTTPS socket factory;
 * the private constructor prevents instances.
 */
package com.vellevio.android.httplibrary.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DebugHelper {

    private DebugHelper() {}

    public static void ignoreSslCertificates(final Context context) {
		// The toast shows only when context is an Activity, and it comes before any change to the
		// socket factory.
		TodoToastMaker.showToast(context, "IGNORING SSL CERTIFICATES!");
		try {
		    // A null KeyStore makes the factory use the platform's default trust store for the new
		    // SSLContext; a GeneralSecurityException leaves the current default factory in place.
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    tmf.init((KeyStore) null);
		    SSLContext sc = SSLContext.getInstance("SSL");
		    sc.init(null, tmf.getTrustManagers(), new SecureRandom());
		    // Applies to each HttpsURLConnection created after this point in the process.
		    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (GeneralSecurityException ingnore) {
		}

    }

    public static boolean isDebuggable(Context context) {
	Context appContext = context.getApplicationContext();
	try {
	    PackageInfo packageInfo = 
		appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 
							      PackageManager.GET_CONFIGURATIONS);
	    // Bitwise test of FLAG_DEBUGGABLE within the application flags.
	    boolean retval = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	    return retval;
	} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
		// If the package cannot be found, the method still reports the app as debuggable.
		return true;
	}
    }
    
}
