package com.evroro.dmsapollodh;

import android.database.Cursor;
import com.evroro.dmsapollodh.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UploadProbeTest {
    @Test
    public void probe() {
        ShadowLog.stream = System.out;
        TestSupport.startBackend();
        TestSupport.loginAs("sm01");
        System.out.println("SYNC=" + TestSupport.syncAll());
        try (Cursor c = Database.initDatabase(RuntimeEnvironment.getApplication(), "dmsapollo.db").rawQuery("SELECT Status, Message FROM OM_CheckSync", null)) {
            while (c.moveToNext()) System.out.println("CHECK " + c.getString(0) + " " + c.getString(1));
        }
    }
}
