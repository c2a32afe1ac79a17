/*
 * Shows a short, centred toast in red text on white, but only when given an Activity; any other
 * Context makes showToast do nothing.
 */
package com.vellevio.android.httplibrary.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class TodoToastMaker {

    private TodoToastMaker() {}
    
    public static void showToast(final Context context, final String msg) {
		if (context instanceof Activity) {
		    Activity act = (Activity)context;
		    Runnable ui = new Runnable() {

				public void run() {
				    // The newlines and spaces pad the text inside the coloured background.
				    Toast toast = Toast.makeText(context, "\n  " + msg + "  \n", Toast.LENGTH_SHORT);
				    toast.setGravity(Gravity.CENTER, 0, 0);
				    TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
				    tv.setBackgroundColor(Color.WHITE);
				    tv.setTextColor(Color.RED);
				    toast.show();				    
				}		    	
		    };
		    // Posting through runOnUiThread lets background threads call this, because the toast
		    // is built and shown on the UI thread.
		    act.runOnUiThread(ui);
		}
    }
}
