/*
 * A mutable holder shared by the grid, the drawing and playback, whose fields are read and written
 * directly.
 */
package com.zalretix.lagugbkp;

import java.util.Arrays;

/**
 * One cell of the notation grid: its code (nada), the velocity offset of the note (d) and the
 * syllable sung under it in each of the ten verses (lirik).
 */
public class notasi {

    public int nada;
    public int d;
    public String[] lirik;

    public notasi(int nada, int d, String[] lirik) {
        this.nada = nada;
        this.d = d;
        this.lirik = lirik;
    }

    /** A cell with no lyric, as used to pad or mark the voices before playback. */
    public notasi(int nada, int d) {
        // Filling with "" lets any verse 0..9 draw an empty syllable instead of a null.
        this(nada, d, new String[10]);
        Arrays.fill(lirik, "");
    }
}
