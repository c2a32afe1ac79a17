package com.vellevio.workplace.core.browsing.share.attachment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.InvalidEmailException;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.configuration.managed.ManagedConfigurationFragmentActivity;
import com.vellevio.workplace.core.utils.RightsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hosts ShareAttachmentFragment for the file given to createIntent. The send item of the options
 * menu starts the share; a progress indicator stays up until ShareActionCompleteEvent arrives.
 * The file is forbidden when it is larger than the account's attachment size limit or its
 * extension is not accepted by the server.
 */
public class ShareActivity extends ManagedConfigurationFragmentActivity {

	private static final String EXTRA_PREFIX = GenericUtils.getPackageDescription(ShareActivity.class);
	private static final String EXTRA_FILE_INFO = EXTRA_PREFIX + ".fileInfo";
	private static final String KEY_IN_PROGRESS = EXTRA_PREFIX + ".inProgress";

	private static final int CONTAINER_ID = R.id.container;

	/**
	 * Posted sticky by ShareAttachmentFragment when a share attempt has ended, successful or not.
	 */
	public static class ShareActionCompleteEvent {
	}

	private ProgressBar progressBar;
	private boolean inProgress;
	private boolean forbidden;

	public static Intent createIntent(Context context, FileInfo fileInfo) {
		GenericUtils.checkAllNotNull(context, fileInfo);
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra(EXTRA_FILE_INFO, fileInfo);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout root = new FrameLayout(this);
		FrameLayout container = new FrameLayout(this);
		container.setId(CONTAINER_ID);
		root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		progressBar = new ProgressBar(this);
		progressBar.setIndeterminate(true);
		root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);

		FileInfo fileInfo = getIntent().getParcelableExtra(EXTRA_FILE_INFO);
		CCSAccount account = CCSAccountManager.getInstance().getCcsAccount(this);
		boolean forbiddenFileType = !new RightsHelper(account).hasAcceptedExtension(fileInfo);
		forbidden = forbiddenFileType
				|| fileInfo.getSize() > account.getConfiguration().getUser().getMaxAttachmentSizeInByte();

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(CONTAINER_ID, ShareAttachmentFragment.newInstance(fileInfo, forbidden, forbiddenFileType),
							ShareAttachmentFragment.TAG)
					.commit();
		} else {
			inProgress = savedInstanceState.getBoolean(KEY_IN_PROGRESS, false);
		}
		updateProgress();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_IN_PROGRESS, inProgress);
	}

	@Override
	public void applyManagedConfiguration() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.action_mail_and_share, Menu.NONE, R.string.shr_send)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sendItem = menu.findItem(R.id.action_mail_and_share);
		if (sendItem != null) {
			sendItem.setEnabled(!forbidden && !inProgress);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_mail_and_share) {
			ShareAttachmentFragment fragment = (ShareAttachmentFragment) getSupportFragmentManager()
					.findFragmentByTag(ShareAttachmentFragment.TAG);
			if (fragment != null && !forbidden && !inProgress) {
				fragment.sendShare();
			}
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onShareActionCompleteEvent(ShareActionCompleteEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		hideProgress();
	}

	public void showProgress() {
		inProgress = true;
		updateProgress();
	}

	public void hideProgress() {
		inProgress = false;
		updateProgress();
	}

	private void updateProgress() {
		progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
		invalidateOptionsMenu();
	}

	/**
	 * Turns the text of the recipients field into a ;-delimited list of addresses. An entry that
	 * is not a plain address must hold one in angle brackets, e.g. "Name &lt;address&gt;".
	 *
	 * @return the addresses, or null if the text holds none
	 * @throws InvalidEmailException if an entry holds no valid address
	 */
	public String parseRecipients(CharSequence text) throws InvalidEmailException {
		String recipientText = text.toString().trim();
		if (TextUtils.isEmpty(recipientText)) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		for (String recipient : recipientText.split(",")) {
			String item = recipient.trim();
			if (TextUtils.isEmpty(item)) {
				continue;
			}
			if (!GenericUtils.isValidEmail(item)) {
				Matcher matcher = Pattern.compile(".*?<(.*?)>").matcher(item);
				if (!matcher.find() || !GenericUtils.isValidEmail(matcher.group(1))) {
					throw new InvalidEmailException("Wrong format in Chips? Was: " + text.toString());
				}
				item = matcher.group(1);
			}
			if (builder.length() > 0) {
				builder.append(';');
			}
			builder.append(item);
		}
		return builder.length() == 0 ? null : builder.toString();
	}
}
