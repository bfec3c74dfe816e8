/*
 * Checks that kanvasAdapter maps note codes to tick counts and turns those ticks into milliseconds
 * at a given tempo.
 */
package com.zalretix.lagugbkp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class kanvasAdapterTest {

    @Test
    public void ketukanDanMilidetikTiapJenisKode() {
        // Each pair is a code and its expected ticks; zero, negative and unlisted codes expect 0.
        int[][] kasus = {{1, 24}, {2, 12}, {3, 6}, {4, 3}, {5, 24}, {6, 12}, {7, 6}, {8, 3}, {9, 0},
                {27, 0}, {28, 0}, {29, 0}, {30, 0}, {160, 24}, {262, 12}, {372, 6}, {448, 3},
                {560, 0}, {0, 0}, {10, 0}, {99, 0}, {-1, 0}};
        for (int[] k : kasus) {
            assertEquals("nada " + k[0], k[1], kanvasAdapter.getKetukan(k[0]));
        }
        // Code 160 gives 24 ticks and code 6 gives 12, so at tempo 120 they expect 500 and 250,
        // while 24 ticks at tempo 60 expect 1000.
        assertEquals(500, kanvasAdapter.getNilaiKetuk(160, 120));
        assertEquals(250, kanvasAdapter.getNilaiKetuk(6, 120));
        assertEquals(1000, kanvasAdapter.getNilaiKetuk(1, 60));
        assertEquals(0, kanvasAdapter.getNilaiKetuk(9, 120));
    }
}
