/*
 * Runs the app under Robolectric with native graphics, following the real intents from screen to
 * screen. The launcher intent picks the first activity and the intent it starts picks the second.
 * Changes to the manifest or to DaftarIsiActivity's extras therefore show in this output. jalankan
 * builds each screen and simpanGambar draws its window to a PNG.
 */
package com.zalretix.lagugbkp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the app's start in Robolectric, run by the README's start command. It starts the
 * manifest's launcher activity, taps the first song, prints what each screen shows and leaves a
 * picture of each in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mulai {

    @Test
    public void mulai() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // jalankan loads the class named in the intent, so the first screen is whatever the
        // manifest launches.
        Activity daftar = jalankan(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ListView lv = (ListView) ((ViewGroup) daftar.findViewById(android.R.id.content)).getChildAt(0);
        // Prints the activity title, then each list entry.
        System.out.println("== " + daftar.getTitle());
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            System.out.println(lv.getAdapter().getItem(i));
        }
        simpanGambar(daftar, "target/daftar_isi.png");

        // The real first child view is passed, though the listener uses only the position.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // Starts the song screen with the intent DaftarIsiActivity started, extras and all.
        Activity lagu = jalankan(org.robolectric.Shadows.shadowOf(daftar).getNextStartedActivity());
        System.out.println("== " + ((TextView) lagu.findViewById(R.id.jdlLagu)).getText());
        System.out.println(((TextView) lagu.findViewById(R.id.baitKe)).getText());
        // Prints the selected item of four spinners on one line.
        for (int id : new int[] {R.id.nada_dasar, R.id.birama, R.id.tempo, R.id.SopranSPINNER}) {
            System.out.print(((Spinner) lagu.findViewById(id)).getSelectedItem() + "  ");
        }
        System.out.println();
        StringBuilder sel = new StringBuilder();
        // sn is the song screen's static cell list. Each cell prints its code, plus "/syllable" of
        // the first verse when it has one.
        for (notasi n : NotAngkaActivity.sn) {
            sel.append(n.nada).append(n.lirik[0].isEmpty() ? "" : "/" + n.lirik[0]).append(' ');
        }
        System.out.println(sel);
        simpanGambar(lagu, "target/lagu.png");
    }

    private static Activity jalankan(Intent intent) throws Exception {
        Class<? extends Activity> kelas = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before drawing.
        return Robolectric.buildActivity(kelas, intent).setup().get();
    }

    private static void simpanGambar(Activity layar, String berkas) throws Exception {
        // The decor view covers the whole window, including the action bar.
        View akar = layar.getWindow().getDecorView();
        // Uses the size from the last layout; a zero width or height makes createBitmap throw.
        Bitmap gambar = Bitmap.createBitmap(akar.getWidth(), akar.getHeight(), Bitmap.Config.ARGB_8888);
        akar.draw(new Canvas(gambar));
        try (FileOutputStream keluar = new FileOutputStream(berkas)) {
            // The quality value of 100 has no effect for PNG.
            gambar.compress(Bitmap.CompressFormat.PNG, 100, keluar);
        }
        System.out.println("(" + berkas + ")");
    }
}
