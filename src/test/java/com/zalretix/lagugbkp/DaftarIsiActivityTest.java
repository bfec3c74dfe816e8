/*
 * Starts the list activity under Robolectric on the database filled from res/raw/lagu. It checks
 * the shown titles and the extras of the intent a tap sends. It depends on that resource holding
 * exactly these two songs and values.
 */
package com.zalretix.lagugbkp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaftarIsiActivityTest {

    @Test
    public void daftarIsiMembukaLaguDenganIsiBarisnya() {
        DaftarIsiActivity daftar = Robolectric.setupActivity(DaftarIsiActivity.class);
        Intent mulai = daftar.getPackageManager().getLaunchIntentForPackage(daftar.getPackageName());
        // The manifest's launcher intent must resolve to this activity.
        assertEquals(DaftarIsiActivity.class.getName(), mulai.getComponent().getClassName());
        // The ListView is the first child of the content frame, since onCreate sets it directly as
        // the content view.
        ListView lv = (ListView) ((ViewGroup) daftar.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("1 Mari Bernyanyi", lv.getAdapter().getItem(0));
        assertEquals("2 Tidurlah", lv.getAdapter().getItem(1));

        // A null view is enough, because the listener uses only the position.
        lv.performItemClick(null, 0, 0);
        Intent lagu = shadowOf(daftar).getNextStartedActivity();
        assertEquals(NotAngkaActivity.class.getName(), lagu.getComponent().getClassName());
        assertEquals(1, lagu.getIntExtra("idLagu", 0));
        assertEquals(0, lagu.getIntExtra("iBait", -1));
        assertEquals(3, lagu.getIntExtra("iJlhBait", 0));
        // Zero, 80 and 0 come back as ints although these columns are TEXT.
        assertEquals(0, lagu.getIntExtra("iNdDasar", -1));
        assertEquals(80, lagu.getIntExtra("iTempo", 0));
        assertEquals(0, lagu.getIntExtra("iInstrument", -1));
        assertEquals("1", lagu.getStringExtra("cNomor"));
        assertEquals("Mari Bernyanyi", lagu.getStringExtra("cJudul"));
        assertEquals("Contoh", lagu.getStringExtra("cBuku"));
        // The notation is checked only by its count of "@@#"-separated parts.
        assertEquals(124, lagu.getStringExtra("cNotasi").split("@@#").length);
    }
}
