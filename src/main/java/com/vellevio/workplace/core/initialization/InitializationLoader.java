/*
 * Runs app start-up in the background and reports the outcome as an InitializationResult. A load
 * starts as soon as the loader starts, and it goes on only if an account exists or one can be
 * created from a corporate configuration left in shared preferences. It then migrates legacy
 * session data, clears the session, logs out if asked to, resolves an auth token and refreshes an
 * invalid server configuration. Result code 0 comes from a resolved token, 1 from a token request
 * that returned an intent, and 2 from having no account; -1 carries the exception that stopped
 * initialization.
 */
package com.vellevio.workplace.core.initialization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.vellevio.account.authenticate.AccountConstants;
import com.vellevio.account.authenticate.AccountHelper;
import com.vellevio.account.authenticate.CortadoAccountAuthenticator;
import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.configuration.ConfigurationRequester;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.generic.VersionUtils;
import com.vellevio.commons.application.App;
import com.vellevio.tpm.Base64;
import com.vellevio.tpm.TPJIniReader;
import com.vellevio.tpm.TPM;
import com.vellevio.tpm.TPMHandler;
import com.vellevio.workplace.core.settings.reset.ResetHelper;

import java.io.File;
import java.io.IOException;

public class InitializationLoader extends AsyncTaskLoader<InitializationResult> implements AccountConstants {

	public static final int INITIALIZATION_CODE = 194286;
	public static final String OPTION_LOGOUT_KEY = "optionLogout";
	public static final String CORPORATE_CONF_PREFS = "com.vellevio.android.conf.CorporateDriveConf";

	private static final String TAG = GenericUtils.getClassSimpleName(InitializationLoader.class);

	private AccountHelper accountHelper;
	/**
	 * Taken from OPTION_LOGOUT_KEY in the loader arguments; false when the arguments are null or
	 * lack the key.
	 */
	private boolean logoutRequested;
	private final AccountManager accountManager;
	private final String cortadoConfKey = "com.vellevio.android.conf.CortadoConf";
	private final String regExKey = "CBRegEx";
	private final String tpmKey = "tpm";

	public InitializationLoader(Context ctx, Bundle args) {
		super(ctx);
		logoutRequested = false;
		accountHelper = new AccountHelper(ctx);
		accountManager = accountHelper.getAccountManager();
		if (args != null) {
			logoutRequested = args.getBoolean(OPTION_LOGOUT_KEY, false);
		}
	}

	/**
	 * Moves files only when the cortado directory is missing and is created here, so the move
	 * happens once. The directory itself and files named rList-com.vellevio.* stay where they are,
	 * and failed renames are ignored.
	 */
	private void moveFilesToCortadoDir() {
		final File fileDir = new File(App.getContext().getFilesDir().getAbsolutePath() + "/");
		final File cortadoDir = new File(App.getContext().getFilesDir().getAbsolutePath() + "/cortado/");
		if (!cortadoDir.exists()) {
			if (cortadoDir.mkdir()) {
				for (File file : fileDir.listFiles()) {
					String filename = file.getName();
					if (!filename.equals("cortado") && !filename.startsWith("rList-com.vellevio.")) {
						File dest = new File(App.getContext().getFilesDir().getAbsolutePath() + "/cortado/" + filename);
						file.renameTo(dest);
					}
				}
			}
		}
	}

	private void deleteSessionDatabase(final Context context) {
		final String[] listOfDatabases = context.databaseList();
		for (String dbName : listOfDatabases) {
			if (dbName.equals("session.db")) {
				context.deleteDatabase("session.db");
			}
		}
	}

	private boolean importConfiguration(final Context ctx) {
		// ResetHelper.clearCorporateDriveConf runs after the stored value is read but before it is
		// checked or parsed, so it runs even when the import then returns false.
		final SharedPreferences preferences = ctx.getSharedPreferences(CORPORATE_CONF_PREFS, Context.MODE_MULTI_PROCESS);
		final TPJIniReader reader;
		try {
			String defaultConf = preferences.getString(cortadoConfKey, "");
			ResetHelper.clearCorporateDriveConf(ctx);
			if (TextUtils.isEmpty(defaultConf)) {
				return false;
			}
			reader = new TPJIniReader();
			reader.load(defaultConf, false);
		} catch (IOException | ClassCastException e) {
			e.printStackTrace();
			return false;
		}
		// An empty or undecodable Base64 value gives a zero-length array, which ends the import
		// with false.
		byte[] regEx = decodeConfig(reader.getString(regExKey, tpmKey, ""));
		if (regEx.length == 0) {
			return false;
		}
		final TPM tpm = TPMHandler.parseBytes(regEx);
		final AccountManager manager = AccountManager.get(ctx);
		// Calling the blocking getResult on the future makes this usable only off the main thread,
		// as in loadInBackground; success means a non-null result bundle.
		AccountManagerFuture<Bundle> result = manager.addAccount("com.vellevio.account.corporate", "ccs", null, AccountHelper.withStartFromApp(tpm.toBundle()), null, null, null);
		try {
			return result.getResult() != null;
		} catch (OperationCanceledException | AuthenticatorException | IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void clearSession(Context ctx) {

		deleteSessionDatabase(ctx);
		moveFilesToCortadoDir();
		accountHelper.hasValidCertificates(null);
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Forces a fresh load on every start instead of reusing a delivered result.
		forceLoad();
	}

	@Override
	public InitializationResult loadInBackground() {
		final Context context = getContext();
		//check if prefs contain cortado conf;
		if (accountHelper.hasAccount() || importConfiguration(context)) {
			final CCSAccountManager ccsAccountManager = CCSAccountManager.getInstance();
			//migrate prefs of old user sessions
			ccsAccountManager.migrateLegacySessionHandling(context);
			clearSession(context);
			if (logoutRequested) {
				CCSAccountManager.getInstance().logout(context);
			}

			final CCSAccount account = ccsAccountManager.getCcsAccount(context);
			return applyConfiguration(context, account);
		} else {
			return new InitializationResult(2, null);
		}
	}

	/**
	 * Null or zero-length input returns an empty array without decoding; input that Base64 fails
	 * on is logged and also gives an empty array.
	 */
	protected static byte[] decodeConfig(final String data) {
		if (data != null && data.length() > 0) {
			try {
				return Base64.decodeStringToBytes(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return new byte[0];
	}

	private InitializationResult applyConfiguration(Context ctx, CCSAccount ccsAccount) {
		if (ccsAccount == null) {
			return new InitializationResult(2, null);
		}
		final Account account = ccsAccount.getAccount();
		InitializationResult loggedOn = resolveAuthToken(ctx, account);
		// The configuration is checked only after a token resolves with code 0; codes 1 and -1
		// pass through unchanged.
		if (loggedOn.getResultCode() == 0) {
			CCSAccountManager ccsAccountManager = CCSAccountManager.getInstance();
			if(ccsAccount.getConfiguration() == null)
				return new InitializationResult(-1, null, new IOException("ConfigurationIsNull"));

			if (!ccsAccount.getConfiguration().isValid()) {
				try {
					ConfigurationRequester requester = new ConfigurationRequester(ctx);
					// The refresh authenticates with the stored host, the account name and the
					// stored password; any of the listed request failures becomes a -1 result
					// carrying that exception.
					String configuration = requester.fetchConfiguration(ccsAccount.getConfiguration().getSystemConfiguration().getHostEx(), account.name,
							accountManager.getPassword(account)).getConfigurationJson();
					ccsAccountManager.applyConfigurationJson(ctx, configuration);

				} catch (HttpResponseException | XCBStatusException | ConnectFailedException |
						NotificationException | ServerLicenseException | LogonFailedException e) {
					return new InitializationResult(-1, null, e);
				}
			}
		}
		return loggedOn;
	}

	private InitializationResult resolveAuthToken(Context ctx, Account account) {
			Bundle options = null;
		try {
			// On newer versions the cached token is used when present, and otherwise
			// CortadoAccountAuthenticator fetches one; the rebuilt bundle has the same name, type
			// and token keys that an AccountManager result would have.
			if (VersionUtils.isAboveApi25()) {

				String auth = accountManager.peekAuthToken(account, "ccs");
				if (TextUtils.isEmpty(auth)) {
					options = CortadoAccountAuthenticator.fetchAuthToken(ctx, null, account, "ccs");
				} else {
					options = new Bundle();
					options.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
					options.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
					options.putString(AccountManager.KEY_AUTHTOKEN, auth);
				}

			} else {
				// Older versions use the blocking AccountManager call with notifyAuthFailure
				// false, so no notification is raised and a needed user action comes back as
				// KEY_INTENT.
				AccountManagerFuture<Bundle> result = accountManager.getAuthToken(account, "ccs", null, false, null, null);
				options = result.getResult();

			}
			InitializationResult resultVal;
			if (options.containsKey(AccountManager.KEY_INTENT)) {
				resultVal = new InitializationResult(1, options);
			} else if (options.containsKey(AccountManager.KEY_ERROR_CODE)) {
				// An error code becomes an IOException so that the catch below builds the -1
				// result.
				throw new IOException(options.getString(AccountManager.KEY_ERROR_MESSAGE));
			} else {
				resultVal = new InitializationResult(0, options);
				CCSAccountManager ccsAccountManager = CCSAccountManager.getInstance();
				ccsAccountManager.refreshCredentials(ctx);
				if (!ccsAccountManager.isKeepUserPasswordEnabled(ctx)) {
					// Unless the password is kept, the token is invalidated right after use, so
					// the next peek finds none and a new one is fetched.
					accountHelper.invalidateAuthToken(account);
				}
			}
			return resultVal;
		} catch (Exception e) {

			// A message containing Notification is parsed as comma-separated fields; for example,
			// "Notification,5,7" gives the text "Notification" and the longs 5 and 7 for a new
			// NotificationException.
			if (e instanceof IOException && e.getMessage() != null && e.getMessage().contains("Notification")) {
				String[] text = e.getMessage().split(",");
				return new InitializationResult(-1, null, new NotificationException(Long.parseLong(text[1]), Long.parseLong(text[2]), text[0]));
			}
			e.printStackTrace();

			return new InitializationResult(-1, null, e);
		}
	}


}
