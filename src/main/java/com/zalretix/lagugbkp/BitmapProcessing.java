/*
 * Renders one grid cell into a new white ARGB bitmap and wraps it as a Drawable for the grid
 * adapter. gambarSel first turns the cell code into a sign, a count of underlines and an octave
 * offset, then paints all three and the syllable with one shared Paint. Because that Paint is kept
 * between calls, the text size is set again before each text it draws.
 */
package com.zalretix.lagugbkp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws one cell of the notation grid in numbered notation: the sign of its code in the upper
 * half, a dot above or below for each octave from the middle one, a line under it for each halving
 * of the beat, and the syllable of the verse in the lower half.
 */
public class BitmapProcessing {

    /**
     * Indexed by pitch mod 12. For example, pitch 61 gives index 1, which is "1#".
     */
    private static final String[] ANGKA = {"1", "1#", "2", "2#", "3", "4", "4#", "5", "5#", "6", "6#", "7"};
    /**
     * Index 0 is what code 9 draws, and indexes 1..4 are what codes 27..30 draw.
     */
    private static final String[] TANDA = {"|", "1.", "|:", ":|", "2."};
    private final Resources res;
    /**
     * Black and centred once in the constructor, so every drawText call is centred on its x.
     */
    private final Paint cat = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BitmapProcessing(Context konteks) {
        res = konteks.getResources();
        cat.setColor(Color.BLACK);
        cat.setTextAlign(Paint.Align.CENTER);
    }

    public Drawable gambarSel(notasi n, int bait, int lebar, int tinggi) {
        Bitmap gambar = Bitmap.createBitmap(lebar, tinggi, Bitmap.Config.ARGB_8888);
        Canvas kanvas = new Canvas(gambar);
        kanvas.drawColor(Color.WHITE);
        String tanda = "";
        int garis = 0, oktaf = 0;
        // A note needs a length digit L = nada / 100 that getKetukan accepts, so codes 500 and up
        // draw no sign. For example, 262 gives sign "2" (62 % 12 = 2), octave 0 and one underline.
        if (n.nada >= 100 && kanvasAdapter.getKetukan(n.nada) > 0) {
            tanda = ANGKA[n.nada % 100 % 12];
            // Pitches 60..71 give 0, and each step of 12 adds or removes a dot. For example, pitch
            // 48 gives -1, one dot below.
            oktaf = n.nada % 100 / 12 - 5;
            garis = n.nada / 100 - 1;
        } else if (n.nada >= 1 && n.nada <= 8) {
            // Rests 1..4 show "0" and holds 5..8 show "-". They use the same length step as
            // getKetukan, so 7 gives two underlines.
            tanda = (n.nada <= 4) ? "0" : "-";
            garis = (n.nada - 1) % 4;
        } else if (n.nada == 9 || (n.nada >= 27 && n.nada <= 30)) {
            // Any other code leaves the sign empty, but the syllable is still drawn.
            tanda = TANDA[(n.nada == 9) ? 0 : n.nada - 26];
        }
        // Every measure scales with the cell width. titik is the dot radius and also twice the
        // underline thickness.
        float tengah = lebar / 2f, dasar = tinggi * 0.4f, jarak = lebar / 10f, titik = lebar / 24f + 1;
        cat.setTextSize(lebar * 0.55f);
        kanvas.drawText(tanda, tengah, dasar, cat);
        for (int i = 0; i < garis; i++) {
            float y = dasar + jarak * (i + 1);
            kanvas.drawRect(lebar * 0.2f, y, lebar * 0.8f, y + titik / 2, cat);
        }
        for (int i = 0; i < Math.abs(oktaf); i++) {
            // Dots above stack upward from over the sign. Dots below start under the last
            // underline and are spaced three radii apart.
            float y = (oktaf > 0) ? dasar - lebar * 0.45f - 3 * titik * i : dasar + jarak * (garis + 1) + 3 * titik * i + titik;
            kanvas.drawCircle(tengah, y, titik, cat);
        }
        cat.setTextSize(lebar * 0.35f);
        // bait must be a valid index into the cell's lirik array, or this throws.
        kanvas.drawText(n.lirik[bait], tengah, tinggi * 0.85f, cat);
        return new BitmapDrawable(res, gambar);
    }
}
