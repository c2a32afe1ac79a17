/*
 * Bound service that, on each onBind, creates a new CortadoAccountAuthenticator for itself and
 * returns that authenticator's binder.
 */
package com.vellevio.account.authenticate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CortadoAuthService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		CortadoAccountAuthenticator authenticator = new CortadoAccountAuthenticator(this);
		
		return authenticator.getIBinder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

}
