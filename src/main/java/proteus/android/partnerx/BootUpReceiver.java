/*
 * Restarts GpsService after the device finishes booting, but only when a userId is stored in the
 * BaseMobilePref preferences. onReceive reads that value through getSharedPrefrenceValue and logs
 * it for every broadcast it gets, then starts the service only for ACTION_BOOT_COMPLETED.
 */
package proteus.android.partnerx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvovia.plugins.gpstracking.GpsService;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.e("DataFromShared",":"+getSharedPrefrenceValue(context, "userId"));
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			if((getSharedPrefrenceValue(context, "userId") !=null))
			{
			context.startService(new Intent(context,GpsService.class));
			Log.e("Gps Traking on", "Boot Up Commented");
			
			}			
           
        }

	}
	
	/**
	 * The Object is cast to ContextWrapper, so any other argument throws ClassCastException; a
	 * missing key returns null.
	 */
	public String getSharedPrefrenceValue(Object mcontext,String Key) {
        SharedPreferences shared =
        	 ((ContextWrapper) mcontext).
                getSharedPreferences("BaseMobilePref", Activity.MODE_PRIVATE);
        return shared.getString(Key, null);
    }

}
