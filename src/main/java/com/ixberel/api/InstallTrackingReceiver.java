/*
 * Receives the Play Store install-referrer broadcast, saves the referrer in the
 * "PatiPublishSDKPref" preferences under "Referrer", and passes the same intent on to other
 * receivers. Their class names are the values of the meta-data entries declared on this receiver.
 */
package com.ixberel.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

public class InstallTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer = intent.getStringExtra("referrer");

        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()))
        {
            // A missing referrer is stored as an empty string so the key is always written.
            if (referrer == null) referrer = "";

            Log.i("libpatisdk", "[PATI] referrer : "+referrer);
            SharedPreferences pref = context.getSharedPreferences("PatiPublishSDKPref", Context.MODE_PRIVATE);
            // commit writes synchronously, so the value is saved before forwarding starts.
            pref.edit().putString("Referrer", referrer).commit();

            //forward to other.
            try
            {
                // This receiver's own meta-data is read; every value must be a class name of a
                // BroadcastReceiver with a no-argument constructor.
                ComponentName cn = new ComponentName(context, getClass().getName());
                ActivityInfo actInfo = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
                final Bundle actBundle = actInfo.metaData;

                Iterator<String> it = actBundle.keySet().iterator();
                while (it.hasNext()) {
                    // Each receiver gets its own try, so one failing class is logged and the
                    // remaining ones are still called.
                    final String receiverName = actBundle.getString(it.next());
                    try
                    {
                        ((BroadcastReceiver) Class.forName(receiverName).newInstance()).onReceive(context, intent);
                    }
                    catch (Throwable e)
                    {
                        Log.e("libpatisdk", "Failed to forward to " + receiverName + ": " + e.getMessage());
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("libpatisdk", "Failed to load meta-data: " + e.getMessage());
            }

        }
    }
}
