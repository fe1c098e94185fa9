/*
 * Reads the text from its EditText at click time, not when the listener is built, and passes it to
 * applyAirplayPassword. An empty field gives an empty string rather than null.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;
import android.widget.EditText;

class SettingsClientServerSaveListener implements
        DialogInterface.OnClickListener {
    final SettingsClientServerActivity activity;
    final EditText textInput;
    SettingsClientServerSaveListener(SettingsClientServerActivity activity, EditText textInput) {
        this.activity = activity;
        this.textInput = textInput;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String value = textInput.getText().toString();
        activity.applyAirplayPassword(value);
    }
}
