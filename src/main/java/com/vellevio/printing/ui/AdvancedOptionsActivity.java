package com.vellevio.printing.ui;

import android.content.Intent;
import android.os.Bundle;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.vellevio.printing.R;

/**
 * this activity provides an advanced options dialog
 * to choose the proper duplex mode
 */
public class AdvancedOptionsActivity extends FragmentActivity {

    private PrintJobInfo jobInfo;
    private PrinterInfo printerInfo;
    private Spinner duplexSpinner;

    /**
     * the default method to prepare the user interface
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the default onCreate method
        super.onCreate(savedInstanceState);
        // setting the root view
        setContentView(R.layout.advanced_print_options_dialog);

        // getting the job and printer info from the intent
        jobInfo = getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
        // jobInfo is the base that applySelectedDuplex rebuilds when Done is pressed.
        printerInfo = getIntent().getParcelableExtra("android.intent.extra.print.EXTRA_PRINTER_INFO");
        // get a reference to the ui spinner
        duplexSpinner = (Spinner) this.findViewById(R.id.duplex_spinner);
        // creating an array adapter for the duplex dropdown
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AdvancedOptionsActivity.this,
                R.array.duplex_items, android.R.layout.simple_spinner_dropdown_item);
        // adapter view layout
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // ads the array adapter to the dropdown
        duplexSpinner.setAdapter(adapter);
        // the Done Button
        Button doneButton = (Button) findViewById(R.id.done_button);

        // on click listener for the done button
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result has to be set before finish() so the calling activity receives it.
                applySelectedDuplex();
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_advanced_options, menu);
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

    @Override
    protected void onResume() {
        // call the standard onResume routine
        super.onResume();
    }

    /**
     * this method takes the selected duplex mode value of the spinner view
     * and applies it to the job info
     */
    public void applySelectedDuplex() {
        // getting the selected item id
        int id = (int) duplexSpinner.getSelectedItemId();
        // disabled as the default value
        int duplex = 0;
        // find the proper duplex value, depending on the selected item id
        switch (id) {
            // Maps spinner position to the duplex option value: position 0 gives 1, 1 gives 2, 2
            // gives 3. Any other id leaves duplex at 0, so no result is set and the caller sees
            // the default canceled result.
            case 0:
                duplex = 1;
                break;
            case 1:
                duplex = 2;
                break;
            case 2:
                duplex = 3;
                break;
        }
        // make sure we have something appropriate to configure the print job
        if (duplex > 0) {
            // create a new job info builder
            PrintJobInfo.Builder builder = new PrintJobInfo.Builder(jobInfo);
            // add the chosen duplex value to the job info builder
            builder.putAdvancedOption("option_duplex", duplex);
            // The builder starts from the received job info, so every other setting carries over
            // unchanged into the result.
            PrintJobInfo tmpJobInfo = builder.build();
            // composing the result intent with the updated job info
            Intent data = new Intent();
            // Uses the same extra key the job info was read from, so the caller finds the updated
            // info where it put the original. The -1 below is Activity.RESULT_OK.
            data.putExtra("android.intent.extra.print.PRINT_JOB_INFO", tmpJobInfo);
            // notify the calling intent activity with the proper OK result
            setResult(-1, data);
        }
    }

}
