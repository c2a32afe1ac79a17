/*
 * Shows a form for mailing one file as an attachment and sends it through the share requester in
 * the background. The file details and the forbidden flags come from the arguments bundle that
 * newInstance builds, and onCreateView reads them back. When the file is forbidden, the form is
 * locked and an explanation is shown. sendShare checks the recipients on the UI thread, does the
 * request off it, then reports the result with toasts and a sticky completion event. The one error
 * view is shared by every step, and its text is saved and restored across recreation.
 */
package com.vellevio.workplace.core.browsing.share.attachment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.account.ccs.configuration.User;
import com.vellevio.android.httplibrary.exception.InvalidEmailException;
import com.vellevio.android.httplibrary.request.share.ShareRequester;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.commons.utils.RuntimePermission.CheckRuntimePermission;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.errorhandling.ExceptionManager;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;

import org.greenrobot.eventbus.EventBus;

public class ShareAttachmentFragment extends Fragment {

	public static final String TAG = GenericUtils.getClassSimpleName(ShareAttachmentFragment.class);
	public static final String ARG_SHARE_FILE = "argShareFile";
	public static final String ARG_FORBIDDEN = "argForbidden";
	public static final String ARG_FORBIDDEN_FILE_TYPE = "argForbiddenFileType";

	private FileInfo fileInfo;
	private boolean forbidden;
	private boolean forbiddenFileType;
	private RecipientEditTextView recipientsView;
	private EditText subjectView;
	private EditText messageView;
	private TextView errorView;

	/**
	 * The error text is saved under this key in onSaveInstanceState and read back in onCreateView,
	 * so a visible error survives recreation.
	 */
	public final String STATE_ERROR_MESSAGE_KEY ="stateErrorMessage";

	/**
	 * The three values go into the arguments bundle rather than fields, so the system can rebuild
	 * the fragment with the same values; onCreateView reads them with false as the default.
	 */
	public static Fragment newInstance(FileInfo fileInfo, boolean forbidden, boolean forbiddenFileType){
		Fragment fragment = new ShareAttachmentFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(ShareAttachmentFragment.ARG_SHARE_FILE, fileInfo);
		bundle.putBoolean(ShareAttachmentFragment.ARG_FORBIDDEN, forbidden);
		bundle.putBoolean(ShareAttachmentFragment.ARG_FORBIDDEN_FILE_TYPE, forbiddenFileType);
		fragment.setArguments(bundle);
		return fragment;
	}


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle inBundle) {

		// The fragment must have been created with arguments, as newInstance does; without them
		// getArguments() returns null and this line throws.
		fileInfo = getArguments().getParcelable(ARG_SHARE_FILE);
		forbidden = getArguments().getBoolean(ARG_FORBIDDEN, false);
		forbiddenFileType = getArguments().getBoolean(ARG_FORBIDDEN_FILE_TYPE, false);

		// The date uses the device's locale date format.
		String mdate = DateFormat.getDateFormat(getActivity()).format(fileInfo.getLastModifiedDate());
		String fileSizeFormatted = Formatter.formatShortFileSize(getActivity(), fileInfo.getSize());

		View shareView = inflater.inflate(R.layout.shr_attachment, container, false);
		final Context context = getActivity();

		TextView description = (TextView) shareView.findViewById(R.id.tv_share_description);
		description.setText(R.string.shr_description_attachment);

		recipientsView = (RecipientEditTextView) shareView.findViewById(R.id.et_share_to);
		recipientsView.setTokenizer(new Rfc822Tokenizer());
		
		// Contact suggestions need READ_CONTACTS, requested here with request code 1. Only a grant
		// attaches the suggestion adapter; without it, addresses can still be typed and are split
		// by the RFC 822 tokenizer.
		CheckRuntimePermission.getInstance().checkPermissions(context, new String[]{Manifest.permission.READ_CONTACTS}, 1, new CheckRuntimePermission.CheckRuntimePermissionCallback() {
			@Override
			public void onPermissionsResult(String[] permissions, int[] grantResults, int requestCode) {
				// Index 0 is the only permission in the request array above.
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					recipientsView.setAdapter(new BaseRecipientAdapter(context){
					});
				}
			}
		});

		subjectView = (EditText) shareView.findViewById(R.id.et_share_subject);
		messageView = (EditText) shareView.findViewById(R.id.et_share_write_text);

		TextView fileNameView = (TextView) shareView.findViewById(R.id.tv_share_file_name);
		TextView dateView = (TextView) shareView.findViewById(R.id.tv_share_file_date);
		TextView sizeView = (TextView) shareView.findViewById(R.id.tv_share_file_size);
		ImageView fileIconView = (ImageView) shareView.findViewById(R.id.iv_share_file_icon);

		fileNameView.setText(fileInfo.getName());
		dateView.setText(mdate);
		sizeView.setText(fileSizeFormatted);
		fileIconView.setImageResource(fileInfo.getIconResId());
		errorView = (TextView) shareView.findViewById(R.id.tv_share_forbidden);

		// A forbidden file disables and greys every input, and the error view explains the size
		// limit taken from the signed-in user's configuration.
		if(forbidden){
			recipientsView.setEnabled(false);
			recipientsView.setHintTextColor(0xffb2b2b2);
			subjectView.setEnabled(false);
			subjectView.setHintTextColor(0xffb2b2b2);
			messageView.setEnabled(false);
			messageView.setHintTextColor(0xffb2b2b2);

			User user = CCSAccountManager.getInstance().getCcsAccount(getActivity()).getConfiguration().getUser();
			String drms = String.format (getString(R.string.shr_forbidden_size), user.getMaxAttachmentSizeInMByte());
			showError(drms);

			// showError replaces the text rather than adding to it, so for a forbidden file type
			// the extension message replaces the size message.
			if(forbiddenFileType) {
				showError(getString(R.string.shr_forbidden_extension));
			}
		}
		else {
			recipientsView.requestFocus();
		}

		// The restore runs after the forbidden messages, so a saved error takes their place; an
		// empty saved string is skipped.
		if(inBundle != null) {
			String errorMessage = inBundle.getString(STATE_ERROR_MESSAGE_KEY, null);
			if(!TextUtils.isEmpty(errorMessage)) {
				showError(errorMessage);
			}
		}

		return shareView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A hidden error view holds "", which the restore in onCreateView ignores.
		outState.putString(STATE_ERROR_MESSAGE_KEY,errorView.getText().toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * The host activity must be a ShareActivity, because it is cast here to show progress and to
	 * parse the recipients.
	 */
	public void sendShare(){

		// The previous error is cleared first, so only the result of this attempt stays visible.
		showError((String)null);
		if (TextUtils.isEmpty(recipientsView.getText().toString().trim())) {
			showError(getString(R.string.shr_empty_recipients));
		}
		else {
			ShareActivity activity = (ShareActivity) getActivity();
			activity.showProgress();

			// onPreExecute runs on the UI thread and copies the form into the task's fields.
			// doInBackground uses those copies for the network request, and onPostExecute runs
			// back on the UI thread.
			new AsyncTask<Void, Void, Void>(){

				private Context context;
				private String recipients;
				private String subject;
				private String message;
				
				private String name;
				private String errorMessage;

				@Override
				protected Void doInBackground(Void... params) {


					// The requester is given the file path in backslash form.
					String backSlashPath = PathUtils.toBackslashPath(fileInfo.getPath());

					try {
						CCSAccountManager accountManager = CCSAccountManager.getInstance();
						ShareRequester shareRequester = new ShareRequester(context, accountManager);
						shareRequester.shareMailAttachment(backSlashPath, recipients, subject, message);
						// name is set only after shareMailAttachment returns without throwing, so
						// onPostExecute treats a non-null name as success.
						name = fileInfo.getName();

					} catch (Exception e) {
						// Any exception ends up here. The failure message names the file, and the
						// exception is also passed to the exception manager.
						errorMessage = String.format(context
								.getString(R.string.shr_sharing_failed), fileInfo.getPath().getName());

						ExceptionManager.getInstance().handleException(context, e);
					}

					return null;
				}

				@Override
				protected void onPreExecute() {
					// The application context is captured for later use, because onPostExecute may
					// run after the fragment has left its activity.
					context = getActivity().getApplicationContext();
					try {
						// parseRecipients throws for an invalid address. The progress is then
						// hidden and the error shown, and the task is cancelled before it starts,
						// so AsyncTask calls onCancelled instead of onPostExecute and no toast or
						// event follows.
						recipients = ((ShareActivity)getActivity()).parseRecipients(recipientsView.getText());
						subject = subjectView.getText().toString();
						message = messageView.getText().toString();

					} catch (InvalidEmailException e) {
						ShareActivity activity = (ShareActivity) getActivity();
						activity.hideProgress();
						showError(getString(R.string.shr_invalid_email_address));
						cancel(false);
					}
				}

				@Override
				protected void onPostExecute(Void result) {

					// name and errorMessage are set on different paths, so at most one toast
					// shows.
					if (name != null) {
						FeedbackToast.show(context, true, name);
					}
					if(errorMessage != null) {
						FeedbackToast.show(context,false,errorMessage);
					}
					// The sticky event is posted after every completed run, success or failure, so
					// a subscriber that registers later still receives it.
					EventBus.getDefault().postSticky(new ShareActivity.ShareActionCompleteEvent());
					// The activity closes only on success, and only while the fragment is still
					// attached to it.
					if(name != null && errorMessage == null && getActivity() != null) {//close activity if sharing completed
						getActivity().finish();
					}
				}
			}.execute();
		}
	}

	/**
	 * A null or empty error clears the view and hides it; any other text is shown.
	 */
	public void showError(String error){
		if(!TextUtils.isEmpty(error)) {
			errorView.setText(error);
			errorView.setVisibility(View.VISIBLE);
		}
		else {
			errorView.setText("");
			errorView.setVisibility(View.GONE);
		}
	}
}
