/*
 * Handles every broadcast only by setting the result code to RESULT_OK, without reading the
 * intent.
 */
package com.talvelio.lib.googlecloudmessaging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PCGCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        setResultCode(Activity.RESULT_OK);
    }
}
