/*
 * Keeps events in a list sorted by tick as they are inserted, in any order, and turns them into
 * delta-timed bytes in getBytes. Events at the same tick keep the order they were added in, which
 * decides what a reader sees first at that tick.
 */
package com.zalretix.lagugbkp;

import com.zalretix.lagugbkp.event.MidiEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/** One track of a MIDI file: its events in tick order, written as the body of an MTrk chunk. */
public class MidiTrack {

    private final ArrayList<MidiEvent> peristiwa = new ArrayList<MidiEvent>();

    /** Inserts the event after every event at the same or an earlier tick. */
    public void insertEvent(MidiEvent e) {
        int i = peristiwa.size();
        while (i > 0 && peristiwa.get(i - 1).tick > e.tick) i--;
        peristiwa.add(i, e);
    }

    /**
     * A note on at tick and its note off lengthTicks later, so that a note starting where the one
     * before ends comes after that one's note off. A channel above 15 keeps its low four bits.
     */
    public void insertNote(int kanal, int nada, int velocity, long tick, long lengthTicks) {
        // Each event is placed after those already at its tick. So a note 0+480, then one at 480
        // of the same pitch, gives off@480 before on@480.
        insertEvent(pesanKanal(tick, 0x90 | (kanal & 0x0F), nada, velocity));
        insertEvent(pesanKanal(tick + lengthTicks, 0x80 | (kanal & 0x0F), nada, 0));
    }

    private static MidiEvent pesanKanal(long tick, final int status, final int data1, final int data2) {
        return new MidiEvent(tick) {
            @Override
            public byte[] getData() {
                // Values wider than a byte keep only their low eight bits.
                return new byte[] {(byte) status, (byte) data1, (byte) data2};
            }
        };
    }

    /** Each event behind its delta time in variable-length form, then the end of track. */
    byte[] getBytes() {
        ByteArrayOutputStream isi = new ByteArrayOutputStream();
        long sebelum = 0;
        for (MidiEvent e : peristiwa) {
            // The sorted order keeps each delta at zero or above.
            tulisPanjang(isi, e.tick - sebelum);
            byte[] data = e.getData();
            isi.write(data, 0, data.length);
            sebelum = e.tick;
        }
        // End of track at delta 0, so it shares the last event's tick.
        isi.write(0);
        isi.write(0xFF);
        isi.write(0x2F);
        isi.write(0);
        return isi.toByteArray();
    }

    /** Seven bits a byte, the highest first, the high bit set on all but the last. */
    private static void tulisPanjang(ByteArrayOutputStream isi, long nilai) {
        // Groups are stacked in reverse, each but the lowest with its high bit set. For example,
        // 20000 becomes 0x81 0x9C 0x20, which is 1*16384 + 28*128 + 32.
        long susun = nilai & 0x7F;
        while ((nilai >>= 7) > 0) {
            susun = (susun << 8) | 0x80 | (nilai & 0x7F);
        }
        // Writes from the low byte of susun and stops at the byte without the high bit. A value of
        // 0 writes a single 0.
        while (true) {
            isi.write((int) (susun & 0xFF));
            if ((susun & 0x80) == 0) break;
            susun >>= 8;
        }
    }
}
