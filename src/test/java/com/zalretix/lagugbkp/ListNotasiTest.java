/*
 * Plain JUnit checks of the playing order, start ticks, lengths and velocity offsets that
 * ListNotasi derives from short cell lists.
 */
package com.zalretix.lagugbkp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;

public class ListNotasiTest {

    private static ArrayList<notasi> sel(int... nada) {
        ArrayList<notasi> hasil = new ArrayList<notasi>();
        for (int n : nada) {
            // d is set to the length digit, so the d list shows which codes became notes: 160
            // gives 1 and 262 gives 2.
            hasil.add(new notasi(n, n / 100));
        }
        return hasil;
    }

    /** "pitch@start+length" of each note, and the velocity offsets. */
    private static String bunyi(ListNotasi ln) {
        // Prints one "pitch@start+length" per note, then the d list, so one string compares all
        // four lists.
        StringBuilder hasil = new StringBuilder();
        for (int i = 0; i < ln.p.size(); i++) {
            hasil.append(ln.p.get(i)).append('@').append(ln.m.get(i)).append('+').append(ln.k.get(i)).append(' ');
        }
        return hasil.append(ln.d).toString();
    }

    @Test
    public void tahanMemanjangkanNadaDanIstirahatHanyaMemajukanWaktu() {
        // 1 - | 0 - | 2 (eighth) - (sixteenth) | 3
        ArrayList<notasi> lagu = sel(160, 5, 9, 1, 6, 262, 7, 9, 164);
        // Trace: 160 at 0 for 480, plus hold 5's 480. Bar 9 takes no time. Rest 1 and hold 6 move
        // time on to 1680. 262 runs at 1680 for 240, plus hold 7's 120. 164 starts at 2040.
        assertEquals("60@0+960 62@1680+360 64@2040+480 [1, 2, 1]", bunyi(new ListNotasi(lagu, 0)));
        // From cell 4, the hold 6 has no note to lengthen and only moves time 240.
        assertEquals("62@240+360 64@600+480 [2, 1]", bunyi(new ListNotasi(lagu, 4)));
    }

    /**
     * In the first case the order is cells 0..5, then 1 and 2 again, then 6..8, so 62 sounds at
     * 480 and at 1440. In the second, cells 0 and 1 repeat. In the third, mulai 2 skips cell 0,
     * yet the backward search still finds the "|:" at cell 1.
     */
    @Test
    public void ulanganMengikutiSorotan() {
        // 1 |: 2 1. 3 :| 2. 4: the span from |: up to 1. plays again.
        assertEquals("60@0+480 62@480+480 64@960+480 62@1440+480 65@1920+480 [1, 1, 1, 1, 1]",
                bunyi(new ListNotasi(sel(160, 28, 162, 27, 164, 29, 30, 165, 9), 0)));
        // No |: and no ending: from the first cell up to the :|.
        assertEquals("60@0+480 62@480+480 60@960+480 62@1440+480 [1, 1, 1, 1]",
                bunyi(new ListNotasi(sel(160, 162, 29), 0)));
        // Started after the |:, the span still goes back to it.
        assertEquals("62@0+480 62@480+480 [1, 1]",
                bunyi(new ListNotasi(sel(160, 28, 162, 29), 2)));
    }
}
