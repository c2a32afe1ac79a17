package com.vellevio.printing.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.vellevio.printing.R;

/**
 * simple settings activity for the flag whether the print dialog is shown
 */
public class PrintServiceSettingsActivity extends Activity {

    /**
     * These names locate the stored flag. Renaming either makes earlier saved values unreachable,
     * and both are public, so other classes can read them.
     */
    public static final String PREFS_NAME = "CCS_PRINT_SERVICE";
    public static final String KEY_SHOW_DIALOG = "SHOW_DIALOG";

    /**
     * check the settings for the show dialog flag
     *
     * @return
     */
    public boolean isShowDialog() {

        // Mode 0 is Context.MODE_PRIVATE. An unsaved flag reads as false.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean(KEY_SHOW_DIALOG, false);
    }

    /**
     * default create view method
     * initializes the ui, the check box and its current value
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // calls the superclass
        super.onCreate(savedInstanceState);
        // define the view layout
        setContentView(R.layout.activity_print_service_settings);
        // get a reference to the ui check box
        final CheckBox dialogCheckBox = (CheckBox) this.findViewById(R.id.show_dialog_checkbox);
        // initializes the check box with it's current value (saved state)
        dialogCheckBox.setChecked(isShowDialog());
        // a simple on click listener to get notified when the check state changes
        //      and also to update its new state into our preferences
        dialogCheckBox.setOnClickListener(new View.OnClickListener() {
            // A click listener fires only on user taps. The setChecked call above therefore does
            // not write the restored value back.
            @Override
            public void onClick(View v) {
                // call back the view
                CheckBox cb = (CheckBox) v;
                // apply the changes to the preferences
                setShowDialog(cb.isChecked());
            }
        });
    }

    /**
     * this method just creates the settings menu on user interface
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_print_service_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * this method sets the show dialog flag to the shared preference
     *
     * @param showDialog
     */
    public void setShowDialog(boolean showDialog) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_SHOW_DIALOG, showDialog);
        // commit() writes synchronously, so this click handler blocks the UI thread until the
        // preference is stored.
        editor.commit();
    }
}
