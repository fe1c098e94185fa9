/*
 * Handles the button of the passphrase dialog: it reads the entered text, stores it on the device
 * as its token, saves the device and sends, or finishes the activity when there is no device or
 * the text is empty. The input field and device are fixed when the listener is built.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;
import android.widget.EditText;

import com.qualanor.airbuddy.airplay.DeviceInfo;

/**
 * Handles the situation where the user requests to send from the dialog
 * requesting a passphrase. Stores the entered passphrase on the device and
 * sends, or finishes the activity if there is no device or no input.
 */
class SendContentTextDialogListener implements DialogInterface.OnClickListener {
    final SendContentActivity activity;

    SendContentTextDialogListener(SendContentActivity activity, EditText input, DeviceInfo device) {
        this.activity = activity;
        this.input = input;
        this.device = device;
    }

    final EditText input;
    final DeviceInfo device;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String password = input.getText().toString();
        // The text is used as is: only a zero-length entry is rejected, so one made only of spaces
        // is still stored.
        if (device != null && !password.matches("")) {
            device.setToken(password);
            // The token is set and the device saved before sendToDevice runs.
            activity.saveDevice(device);
            activity.sendToDevice();
        } else {
            activity.finishWithoutAnimation();
        }
    }
}
