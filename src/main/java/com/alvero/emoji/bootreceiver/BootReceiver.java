/*
 * Starts FloatBtnService when booting finishes or the user unlocks the screen; both branches send
 * the same explicit intent, and any other action is ignored.
 */
package com.alvero.emoji.bootreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvero.emoji.service.FloatBtnService;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	// The constant is compared first, so a null action does no work.
    	if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent i = new Intent();
			i.setAction("com.alvero.emoji.service.FloatBtnService");
			i.setClass(context, FloatBtnService.class);
			context.startService(i);
		} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			Intent i = new Intent();
			i.setAction("com.alvero.emoji.service.FloatBtnService");
			i.setClass(context, FloatBtnService.class);
			context.startService(i);
		}
    }
}
