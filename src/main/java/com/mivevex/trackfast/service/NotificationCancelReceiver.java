/*
 * Cancels the notification whose id arrives in the "type" extra. When the action is
 * "notification_cancelled", it also stops the shared AlertPlayer if that player is playing.
 */
package com.mivevex.trackfast.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationCancelReceiver extends BroadcastReceiver {
    public static final String NTF_TYPE = "type";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        int type = intent.getIntExtra(NTF_TYPE, -1);
        // -1 marks a missing extra, in which case nothing is cancelled. The player check below
        // still runs.
        if (type != -1) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(type);
            }
        }

        if (action != null && action.equals("notification_cancelled")) {
            AlertPlayer player = AlertPlayer.singleInstance(context);
            if (player.isPlaying()) {
                player.stopPlay();
            }
        }
    }
}
