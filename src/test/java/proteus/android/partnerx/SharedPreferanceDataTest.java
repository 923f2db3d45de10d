/*
 * Checks that SharedPreferanceData keeps JSON across instances built on the same activity, and
 * that SessionClear removes it.
 */
package proteus.android.partnerx;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferanceDataTest {

    @Test
    public void storesJsonAndSessionClearEmptiesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferanceData data = new SharedPreferanceData(activity);
        data.StoreJsonData("{\"page\":\"home\"}");
        // A fresh instance on the same activity reads the value back, so it is not held only in
        // the first object.
        assertEquals("{\"page\":\"home\"}", new SharedPreferanceData(activity).getValue());
        data.SessionClear();
        // After SessionClear, getValue returns null rather than an empty string.
        assertNull(data.getValue());
    }
}
