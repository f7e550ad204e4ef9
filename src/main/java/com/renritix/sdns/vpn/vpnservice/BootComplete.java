/*
 * Hands the boot broadcast to AdVpnService.onBootCompleted using the receiving context.
 */
package com.renritix.sdns.vpn.vpnservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootComplete extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AdVpnService.onBootCompleted(context);
    }
}
