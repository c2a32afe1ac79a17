/*
 * Shows a sort dialog where the user picks one category (name, size or date) and one order
 * (ascending or descending), then reports the pair to the target fragment. newInstance checks the
 * starting pair and puts it in the arguments. onCreate reads it from the arguments or from saved
 * state, and onSaveInstanceState writes it back, so recreation keeps the current picks.
 * onCreateDialog tags each option view with an ItemModel and routes its taps to onClick, which
 * updates the two picks and redraws the check marks through updateCheckedStates. The sort button
 * sends the picks to the target fragment's onActivityResult, and a DialogCloseEvent posted while
 * the dialog is resumed closes it.
 */
package com.vellevio.workplace.core.browsing.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.sorting.SortManager;
import com.vellevio.workplace.core.browsing.ui.BrowsingFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SortDialogFragment extends DialogFragment implements View.OnClickListener {

    @SuppressWarnings("unused")
    public static final String      TAG                                 = GenericUtils.getClassSimpleName(SortDialogFragment.class);

    private static final String     BUNDLE_KEY_PREFIX                   = GenericUtils.getPackageDescription(SortDialogFragment.class);

    public static final int         SORT_REQUEST_CODE                   = 4661;
    /**
     * Used as keys in the argument bundle, the saved-state bundle and the result Intent extras, so
     * the receiver reads the picks with the same constants.
     */
    public static final String      KEY_CATEGORY                        = BUNDLE_KEY_PREFIX + ".category";
    public static final String      KEY_ORDER                           = BUNDLE_KEY_PREFIX + ".order";
    /**
     * Category values (0 to 2) and order values (10 and 11) do not overlap, which lets one
     * ItemModel.value field and a single equality test in updateCheckedStates serve both groups.
     */
    public static final int         CATEGORY_MIN                        = 0;
    public static final int         CATEGORY_NAME                       = 0;
    public static final int         CATEGORY_SIZE                       = 1;
    public static final int         CATEGORY_DATE                       = 2;
    public static final int         ORDER_MIN                           = 10;
    public static final int         ORDER_ASCENDING                     = 10;
    public static final int         ORDER_DESCENDING                    = 11;

    /**
     * Every itemId must exist in brw_sort_dialog and contain views with the ids icon and label.
     * onCreateDialog() looks them up without null checks.
     */
    private static final ItemModel[] ITEM_MODELS = new ItemModel[] {
            new ItemModel(R.id.option_name, R.drawable.brw_sort_dlg_name, R.string.brw_sort_dlg_option_name, CATEGORY_NAME),
            new ItemModel(R.id.option_size, R.drawable.brw_sort_dlg_size, R.string.brw_sort_dlg_option_size, CATEGORY_SIZE),
            new ItemModel(R.id.option_date, R.drawable.brw_sort_dlg_date, R.string.brw_sort_dlg_option_date, CATEGORY_DATE),
            new ItemModel(R.id.option_ascending,  R.drawable.brw_sort_dlg_asc,  R.string.brw_sort_dlg_option_ascending,  ORDER_ASCENDING),
            new ItemModel(R.id.option_descending, R.drawable.brw_sort_dlg_desc, R.string.brw_sort_dlg_option_descending, ORDER_DESCENDING)
    };

    /**
     * Assigned in onCreateDialog; updateCheckedStates walks only its direct children.
     */
    private ViewGroup optionsContainer;
    /**
     * Current picks: one CATEGORY_* and one ORDER_* value once onCreate has run. They are the
     * state that is saved and the values sent back as the result.
     */
    private int       checkedCategory;
    private int       checkedOrder;


    // private ------------------------------------------------------------------------------------

    private void updateCheckedStates() {
        // Every Checkable child of the container needs an ItemModel tag, as set in onCreateDialog(). An
        // untagged one would fail on the cast result.
        int childCount = optionsContainer.getChildCount();
        View child;
        for (int i = 0; i < childCount; ++i) {
            child = optionsContainer.getChildAt(i);
            if (child instanceof Checkable) {
                final ItemModel itemModel = (ItemModel) child.getTag();
                // A child is checked when its value matches either pick; e.g. category DATE and
                // order DESCENDING check the children whose values are 2 and 11, and clear the
                // rest.
                boolean isChecked = checkedCategory == itemModel.value || checkedOrder == itemModel.value;
                ((Checkable) child).setChecked(isChecked);
            }
        }
    }


    // public static ------------------------------------------------------------------------------

    public static SortDialogFragment newInstance(int checkedCategory, int checkedOrder) {
        // Checks ranges rather than membership, which is enough because each group is contiguous:
        // categories 0 to 2 and orders 10 to 11.
        GenericUtils.checkArgument(CATEGORY_MIN <= checkedCategory && checkedCategory <= CATEGORY_DATE, "checkedCategory must be one of the CATEGORY_* constants");
        GenericUtils.checkArgument(ORDER_MIN    <= checkedOrder    && checkedOrder    <= ORDER_DESCENDING, "checkedOrder must be one of the ORDER_* constants");

        final SortDialogFragment fragment = new SortDialogFragment();
        final Bundle             args     = new Bundle(2);
        args.putInt(KEY_CATEGORY, checkedCategory);
        args.putInt(KEY_ORDER,    checkedOrder);
        fragment.setArguments(args);
        return fragment;
    }


    // public -------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the values come from newInstance; after recreation the saved state
        // wins, so picks changed by taps survive.
        if (savedInstanceState == null) {
            final Bundle args = getArguments();
            checkedCategory = args.getInt(KEY_CATEGORY, -1);
            checkedOrder    = args.getInt(KEY_ORDER,    -1);
        } else {
            checkedCategory = savedInstanceState.getInt(KEY_CATEGORY, -1);
            checkedOrder    = savedInstanceState.getInt(KEY_ORDER,    -1);
        }
        // A missing key leaves -1, for example when the arguments lack either value, and the
        // fragment then fails at once instead of showing no checked option.
        if (checkedCategory == -1 || checkedOrder == -1) {
            throw new IllegalStateException("Category and/or order not checked. Category: " + checkedCategory + ", order: " + checkedOrder);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CATEGORY, checkedCategory);
        outState.putInt(KEY_ORDER,    checkedOrder);
    }


    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity context = getActivity();
        // Inflated with no parent because AlertDialog.setView attaches it; the lint warning is
        // suppressed for that reason.
        final View    view    = LayoutInflater.from(context).inflate(R.layout.brw_sort_dialog, null);

        optionsContainer = (ViewGroup) view.findViewById(R.id.container);

        ((TextView) view.findViewById(R.id.label)).setText(R.string.brw_sort_dlg_label);
        for (ItemModel itemModel : ITEM_MODELS) {
            // Looked up inside the container, so each option view must be a descendant of it. Its
            // tag becomes the ItemModel that onClick and updateCheckedStates read.
            final View      child           = optionsContainer.findViewById(itemModel.itemId);
            final ImageView icon            = (ImageView) child.findViewById(R.id.icon);
            final TextView  label           = (TextView) child.findViewById(R.id.label);

            icon.setBackgroundResource(itemModel.iconResId);
            label.setText(itemModel.labelResId);
            child.setTag(itemModel);
            child.setOnClickListener(this);
        }

        // Theme 0 makes AlertDialog take its theme from the context.
        final AlertDialog dlg = new StyleableAlertDialog(context, 0);
        dlg.setTitle(R.string.brw_sort_dlg_title);
        dlg.setView(view);
        // A null listener still closes the dialog, because AlertDialog buttons dismiss it after
        // their click.
        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.app_cancel), (DialogInterface.OnClickListener)null);
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.brw_sort_dlg_sort_btn), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result only reaches a target fragment that is a BrowsingFragment and still
                // attached to an activity; otherwise the dialog just closes and nothing is sent.
                final Fragment caller = getTargetFragment();
                if (caller != null && caller.getActivity() != null && caller instanceof BrowsingFragment) {
                    final Intent data = new Intent();
                    data.putExtra(KEY_CATEGORY, checkedCategory);
                    data.putExtra(KEY_ORDER,    checkedOrder);
                    // onActivityResult is called directly on the target with the request code it
                    // was registered with, not routed through an activity.
                    caller.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }
                dismiss();
            }
        });
        return dlg;
    }

    @Override
    public void onClick(View view) {
        final ItemModel itemModel = (ItemModel) view.getTag();
        // A category tap may also change the order; an order tap changes only the order.
        if (SortManager.isCategory(itemModel.value)) {
            // Switching to a different category resets the order to that category's default:
            // ascending for name and size, descending for date. E.g. from name/descending, tapping
            // date gives date/descending, then tapping size gives size/ascending. Tapping the
            // current category keeps the chosen order.
            if (itemModel.value != checkedCategory) {
                switch (itemModel.value) {
                    case CATEGORY_NAME:
                    case CATEGORY_SIZE: checkedOrder = ORDER_ASCENDING;  break;
                    default:            checkedOrder = ORDER_DESCENDING; break;
                }
            }
            checkedCategory = itemModel.value;
        }
        else {
            checkedOrder = itemModel.value;
        }
        // Redraws every check mark from the two picks, which also clears the previous choice in
        // the same group.
        updateCheckedStates();
    }


    // event bus ----------------------------------------------------------------------------------

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDialogCloseEvent(DialogCloseEvent ev) {
        // Delivered on the main thread, and only while the fragment is registered, between
        // onResume and onPause.
        dismiss();
    }


    // DialogFragment -----------------------------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the EventBus call in onResume().
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so close events posted while the dialog is
        // paused are not received.
        EventBus.getDefault().register(this);
    }


    // Fragment -----------------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on optionsContainer having been assigned in onCreateDialog(). Without it the loop would
        // dereference null.
        updateCheckedStates();
    }


    // nested classes -----------------------------------------------------------------------------

    static class ItemModel {
        /**
         * itemId names the option view in brw_sort_dialog; value is the CATEGORY_* or ORDER_*
         * constant that the option selects.
         */
        final int itemId;
        final int iconResId;
        final int labelResId;
        final int value;

        ItemModel(int itemId, int iconResId, int labelResId, int value) {
            this.itemId     = itemId;
            this.iconResId  = iconResId;
            this.labelResId = labelResId;
            this.value      = value;
        }
    }
}
