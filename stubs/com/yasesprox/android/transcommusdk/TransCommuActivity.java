/*
 * Stand-in for the TransCommu translation SDK's screen
 * (com.yasesprox.android.transcommusdk.TransCommuActivity), which no registry serves and whose
 * service can't be had: a plain screen that says so, with the application code it was given.
 */
package com.yasesprox.android.transcommusdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class TransCommuActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Translation service not available (application code: "
                + getIntent().getStringExtra("ApplicationCode") + ")");
        setContentView(text);
    }
}
