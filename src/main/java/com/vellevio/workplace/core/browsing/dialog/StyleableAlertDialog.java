/*
 * Extends the platform AlertDialog so the title, message, title divider and three buttons can be
 * recolored, with starting values read from the StyleableAlertDialog style attributes. Before
 * onStart the setters only store their values. onStart sets isStarted, finds the framework views
 * by their android ids, and replays the stored values through the same setters, which now apply
 * them directly. A view that is not found stays null and its setters do nothing. After onStop the
 * setters go back to storing values, and these are replayed on the next start.
 */
package com.vellevio.workplace.core.browsing.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vellevio.commons.R;

public class StyleableAlertDialog extends AlertDialog {

    /**
     * Switches every setter between storing a value and applying it to a view.
     */
    private boolean isStarted = false;

    private View dividerView;
    /**
     * -1 means unset, and applyPendingColors skips it. Because Color.WHITE is the int -1, a stored
     * white, which is also the constructor's fallback, is never replayed.
     */
    private int titleColor = -1;
    private int messageColor = -1;
    private int dividerColor = -1;
    private int dividerThickness = -1;
    private int positiveButtonColor = -1;
    private int negativeButtonColor = -1;
    private int neutralButtonColor = -1;

    /**
     * When not null, these take priority over the matching int button colors in
     * applyPendingColors.
     */
    private ColorStateList negativeTextColor;
    private ColorStateList positiveTextColor;
    private ColorStateList neutralTextColor;

    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;

    public StyleableAlertDialog(Context context) {
        this(context, THEME_HOLO_LIGHT);
    }

    public StyleableAlertDialog(Context context, int theme) {
        super(context, theme);

        // Passes no AttributeSet and no default style attribute, so values come from
        // StyleableAlertDialogDefault and the context theme. The constructor runs before onStart,
        // so every setter here only stores its value.
        TypedArray types = getContext().getTheme().obtainStyledAttributes(
                null, R.styleable.StyleableAlertDialog, 0, R.style.StyleableAlertDialogDefault);
        try {
            setTitleColor(types.getColor(R.styleable.StyleableAlertDialog_titleColor, Color.WHITE));
            setMessageColor(types.getColor(R.styleable.StyleableAlertDialog_messageColor, Color.WHITE));
            setDividerColor(types.getColor(R.styleable.StyleableAlertDialog_dividerColor, Color.WHITE));
            // The fallback -1 matches the unset marker, so when no thickness is styled the divider
            // height is left alone.
            setDividerThickness(types.getDimensionPixelSize(R.styleable.StyleableAlertDialog_dividerThickness, -1));
            // getColorStateList returns null for an attribute with no value, so that button falls
            // back to any int color set later through setPositiveButtonColor and the other int
            // setters.
            setPositiveButtonTextColor(types.getColorStateList(R.styleable.StyleableAlertDialog_positiveButtonTextColor));
            setNegativeButtonTextColor(types.getColorStateList(R.styleable.StyleableAlertDialog_negativeButtonTextColor));
            setNeutralButtonTextColor(types.getColorStateList(R.styleable.StyleableAlertDialog_neutralButtonTextColor));
        } finally {
            // Recycled in finally so the TypedArray is released even if a setter throws.
            types.recycle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
        // Lookup and replay wait until the dialog has started, once its views exist. isStarted is
        // set first so the replayed setters apply their values instead of storing them again.
        findViews();
        applyPendingColors();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }

    private void findViews() {

        // Ids are resolved by name at run time from the android package; getIdentifier returns 0
        // for an unknown name.
        Resources resources = getContext().getResources();

        // Find the title bar divider
        int dividerId = resources.getIdentifier("android:id/titleDivider", null, null);
        dividerView = findViewById(dividerId);

        // Find the title text view
        int alertTitleId = resources.getIdentifier("android:id/alertTitle", null, null);
        View titleView = findViewById(alertTitleId);
        // The type check keeps a view of the wrong type out of the field, so the setters treat it
        // like a missing view; the same holds for the message and button lookups below.
        if (titleView instanceof TextView) {
            this.titleView = (TextView) titleView;
        }

        // Find the message text view
        int messageId = resources.getIdentifier("android:id/message", null, null);
        View messageView = findViewById(messageId);
        if (messageView instanceof TextView) {
            this.messageView = (TextView) messageView;
        }

        // Find the positive button
        int button1Id = resources.getIdentifier("android:id/button1", null, null);
        View positiveButton = findViewById(button1Id);
        if (positiveButton instanceof Button) {
            this.positiveButton = (Button) positiveButton;
        }

        // Find the negative button
        int button2Id = resources.getIdentifier("android:id/button2", null, null);
        View negativeButton = findViewById(button2Id);
        if (negativeButton instanceof Button) {
            this.negativeButton = (Button) negativeButton;
        }

        // Find the neutral button
        int button3Id = resources.getIdentifier("android:id/button3", null, null);
        View neutralButton = findViewById(button3Id);
        if (neutralButton instanceof Button) {
            this.neutralButton = (Button) neutralButton;
        }
    }

    private void applyPendingColors() {

        // Apply any colors that were set before the dialog was started
        if (titleColor != -1) {
            setTitleColor(titleColor);
        }
        if (messageColor != -1) {
            setMessageColor(messageColor);
        }
        if (dividerColor != -1) {
            setDividerColor(dividerColor);
        }
        if (dividerThickness != -1) {
            setDividerThickness(dividerThickness);
        }

        // Apply any button colors
        if (positiveTextColor != null) {
            setPositiveButtonTextColor(positiveTextColor);
        } else if (positiveButtonColor != -1) {
            setPositiveButtonColor(positiveButtonColor);
        }
        if (negativeTextColor != null) {
            setNegativeButtonTextColor(negativeTextColor);
        } else if (negativeButtonColor != -1) {
            setNegativeButtonColor(negativeButtonColor);
        }
        if (neutralTextColor != null) {
            setNeutralButtonTextColor(neutralTextColor);
        } else if (neutralButtonColor != -1) {
            setNeutralButtonColor(neutralButtonColor);
        }
    }

    public void setTitleColor(int color) {
        if (!isStarted) {
            titleColor = color;
            return;
        }
        // Once started, a missing title view makes the call do nothing, and the color is not kept
        // for a later start.
        if(titleView == null) {
            return;
        }
        titleView.setTextColor(color);
    }

    public void setMessageColor(int color) {
        if (!isStarted) {
            messageColor = color;
            return;
        }
        if(messageView == null) {
            return;
        }
        messageView.setTextColor(color);
    }

    public void setDividerColor(int color) {
        if (!isStarted) {
            dividerColor = color;
            return;
        }
        if (dividerView == null) {
            return;
        }
        dividerView.setBackgroundColor(color);
    }

    public void setDividerThickness(int thickness) {
        if (!isStarted) {
            dividerThickness = thickness;
            return;
        }
        if (dividerView == null) {
            return;
        }
        // The height is in pixels, as read by getDimensionPixelSize, and setLayoutParams makes the
        // new height take effect.
        ViewGroup.LayoutParams layoutParams = dividerView.getLayoutParams();
        layoutParams.height = thickness;
        dividerView.setLayoutParams(layoutParams);
    }

    public void setPositiveButtonColor(int color) {
        if (!isStarted) {
            positiveButtonColor = color;
            return;
        }
        if (positiveButton == null) {
            return;
        }
        positiveButton.setTextColor(color);
    }

    public void setNegativeButtonColor(int color) {
        if (!isStarted) {
            negativeButtonColor = color;
            return;
        }
        if (negativeButton == null) {
            return;
        }
        negativeButton.setTextColor(color);
    }

    public void setNeutralButtonColor(int color) {
        if (!isStarted) {
            neutralButtonColor = color;
            return;
        }
        if (neutralButton == null) {
            return;
        }
        neutralButton.setTextColor(color);
    }

    public void setNegativeButtonTextColor(ColorStateList colorStateList) {
        if (!isStarted) {
            negativeTextColor = colorStateList;
            return;
        }
        if (negativeButton == null) {
            return;
        }
        negativeButton.setTextColor(colorStateList);
    }

    public void setPositiveButtonTextColor(ColorStateList colorStateList) {
        if (!isStarted) {
            positiveTextColor = colorStateList;
            return;
        }
        if (positiveButton == null) {
            return;
        }
        positiveButton.setTextColor(colorStateList);
    }

    public void setNeutralButtonTextColor(ColorStateList colorStateList) {
        if (!isStarted) {
            neutralTextColor = colorStateList;
            return;
        }
        if (neutralButton == null) {
            return;
        }
        neutralButton.setTextColor(colorStateList);
    }
}
