/*
 * Builds a long-duration toast from the err_toast layout, showing an icon, a title and details at
 * the bottom of the screen, stretched to full width on small and normal screens. The convenience
 * constructors pick success or error drawables and a title, and all of them chain to the base
 * constructor. That constructor must run first so the setters can find their views.
 */
package com.vellevio.workplace.core.errorhandling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevio.workplace.core.R;

public class FeedbackToast extends Toast {
	@SuppressLint("InflateParams")
	public FeedbackToast(Context context) {
		super(context);
		setView(LayoutInflater.from(context).inflate(R.layout.err_toast, null, false));
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		// Masking keeps only the size bits; a large or xlarge screen, for example, matches no
		// case, so smallScreen stays false and the gravity is just BOTTOM.
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean smallScreen = false;
		switch (screenLayout) {
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			case Configuration.SCREENLAYOUT_SIZE_SMALL: {
				smallScreen = true;
				break;
			}
		}
		setGravity((smallScreen ? Gravity.FILL_HORIZONTAL : 0) | Gravity.BOTTOM, 0, 0);
		setDuration(Toast.LENGTH_LONG);
	}

	public FeedbackToast(Context context, boolean success, String details) {
		this(context, success ? R.drawable.brw_success_circle : R.drawable.brw_error_circle, success ? R.drawable.checkmark : R.drawable.delete, context.getString(success ? R.string.ntf_title_done : R.string.ntf_title_error), details);
	}

	public FeedbackToast(Context context, boolean success, String title, String details) {
		this(context, success ? R.drawable.brw_success_circle : R.drawable.brw_error_circle, success ? R.drawable.checkmark : R.drawable.delete, title, details);
	}

	public FeedbackToast(Context context, int iconBackgroundDrawable, int iconImageDrawable, String title, String details) {
		this(context);
		setIconBackground(iconBackgroundDrawable);
		setIconImage(iconImageDrawable);
		setTitle(title);
		setDetails(details);
	}

	/**
	 * Builds and shows the toast in one step, and returns it so callers can cancel it.
	 */
	public static FeedbackToast show(Context context, boolean success, String details) {
		FeedbackToast toast = new FeedbackToast(context, success, details);
		toast.show();
		return toast;
	}

	/**
	 * Each setter looks its view up again in the inflated layout, so these ids must exist in
	 * err_toast for the cast and call to work.
	 */
	public void setDetails(String details) {
		((TextView) getView().findViewById(R.id.tv_details)).setText(details);
	}

	public void setTitle(String title) {
		((TextView) getView().findViewById(R.id.tv_title)).setText(title);
	}

	public void setIconBackground(int drawable) {
		getIconView().setBackgroundResource(drawable);
	}

	public void setIconImage(int drawable) {
		getIconView().setImageResource(drawable);
	}

	private ImageView getIconView() {
		return (ImageView) getView().findViewById(R.id.iv_icon);
	}
}
