/*
 * Starts ShareFareChatService for every broadcast this receiver gets, without checking the
 * intent's action or extras.
 */
package com.draritra.sharefare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShareFareChatBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent serviceIntent = new Intent(context, ShareFareChatService.class);
        context.startService(serviceIntent);

    }

}
