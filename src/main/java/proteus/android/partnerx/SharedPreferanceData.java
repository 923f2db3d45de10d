/*
 * Stores, reads and clears one JSON string under a fixed key in the "BasePrefs" preferences of the
 * given activity. Each method looks the preference file up again.
 */
package proteus.android.partnerx;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferanceData {

    SharedPreferences sharedpreferences;
    Context _session_context;
    Activity _session_acti;
    public static final String BASEPREFERENCES =
            "BasePrefs";
    public static final String JSONDATAAPPRESUME = "jsonDataAppReaume";

    public static boolean SESSION_FLAG = false;

    public SharedPreferanceData(Activity acti) {

        _session_acti = acti;
    }

    public void StoreJsonData(String jsondata) {
        sharedpreferences = _session_acti.getSharedPreferences("BasePrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor putset = sharedpreferences.edit();
        putset.putString(JSONDATAAPPRESUME, jsondata);
        // commit writes synchronously, so a following getValue sees the new string.
        putset.commit();

    }

    public void SessionClear() {
        sharedpreferences = _session_acti.getSharedPreferences("BasePrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor putset = sharedpreferences.edit();
        // Clears every key in "BasePrefs", not just the JSON entry.
        putset.clear();
        putset.commit();
    }

    public String getValue() {
        String itemName = null;
        sharedpreferences = _session_acti.getSharedPreferences("BasePrefs",
                Context.MODE_PRIVATE);

        // Returns null when nothing has been stored or after SessionClear.
        if (sharedpreferences.contains(JSONDATAAPPRESUME)) {
            itemName = sharedpreferences.getString(JSONDATAAPPRESUME,
                    null);
        }
        return itemName;

    }
}
