/*
 * First builds the playing order of cell indices, expanding each repeat in place. It then walks
 * that order once, adding up time in ticks and recording notes. The four public lists grow
 * together, so index i of each describes the same note.
 */
package com.zalretix.lagugbkp;

import java.util.ArrayList;

/**
 * The notes of one voice as they sound from cell mulai on, in parallel lists: pitch (p), velocity
 * offset (d), start tick (m) and length in ticks (k), one count being 20 ticks. A hold lengthens
 * the sounding note before it and a rest only moves time on. At a ":|" (29) the cells from the
 * nearest earlier "|:" (28, else the first cell) up to the first ending mark (27 or 30) inside
 * them play again, as the grid highlight of NotAngkaActivity walks them.
 */
public class ListNotasi {

    public ArrayList<Integer> p = new ArrayList<Integer>();
    public ArrayList<Integer> d = new ArrayList<Integer>();
    public ArrayList<Integer> m = new ArrayList<Integer>();
    public ArrayList<Integer> k = new ArrayList<Integer>();

    public ListNotasi(ArrayList<notasi> n, int mulai) {
        // Cell indices in playing order, where a repeated cell appears more than once.
        ArrayList<Integer> urutan = new ArrayList<Integer>();
        for (int i = mulai; i < n.size(); i++) {
            urutan.add(i);
            if (n.get(i).nada == 29) {
                int tub = 0;
                // The search looks back past mulai, so a song started after a "|:" still repeats
                // from it. It stops above 0, but tub already defaults to cell 0.
                for (int j = i - 1; j > 0; j--) {
                    if (n.get(j).nada == 28) {
                        tub = j;
                        break;
                    }
                }
                // With no ending mark, the span runs up to the cell before the ":|".
                int tut = i;
                for (int j = tub; j < i; j++) {
                    if (n.get(j).nada == 27 || n.get(j).nada == 30) {
                        tut = j;
                        break;
                    }
                }
                // The span is appended right after the ":|", and repeat marks inside it are not
                // expanded again.
                for (int j = tub; j < tut; j++) {
                    urutan.add(j);
                }
            }
        }
        // Time in ticks from the first cell in urutan.
        int ketuk = 0;
        boolean berbunyi = false;
        for (int i : urutan) {
            int nada = n.get(i).nada;
            // 24 counts a beat at 20 ticks a count gives 480 ticks a beat. For example, code 262
            // lasts 12 counts, which is 240 ticks.
            int panjang = kanvasAdapter.getKetukan(nada) * 20;
            // Only nada % 100 is kept as the pitch. Codes 500 and up have no length and match no
            // branch.
            if (nada >= 100 && panjang > 0) {
                p.add(nada % 100);
                d.add(n.get(i).d);
                m.add(ketuk);
                k.add(panjang);
                berbunyi = true;
            } else if (nada >= 5 && nada <= 8) {
                // A hold at the start or after a rest only moves time on.
                if (berbunyi) k.set(k.size() - 1, k.get(k.size() - 1) + panjang);
            } else if (panjang > 0) {
                // Only a rest reaches here, as all other codes have zero length. It stops a later
                // hold from lengthening the note before the rest.
                berbunyi = false;
            }
            // Every cell moves time on, including holds that lengthened a note.
            ketuk += panjang;
        }
    }
}
