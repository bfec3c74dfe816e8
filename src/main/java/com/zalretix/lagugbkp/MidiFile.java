/*
 * Writes the file in one pass: the 14-byte header, then each track's body prefixed by its byte
 * length. Tracks are written in list order, so the list's first track is track 0 to readers.
 */
package com.zalretix.lagugbkp;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** A Standard MIDI File of format 1: the header, then one MTrk chunk a track. */
public class MidiFile {

    private final int resolusi;
    private final ArrayList<MidiTrack> trek;

    /** resolusi is the ticks a quarter note. */
    public MidiFile(int resolusi, ArrayList<MidiTrack> trek) {
        this.resolusi = resolusi;
        this.trek = trek;
    }

    public void writeToFile(File berkas) throws IOException {
        try (DataOutputStream keluar = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(berkas)))) {
            keluar.writeBytes("MThd");
            // The header's length field is always 6.
            keluar.writeInt(6);
            keluar.writeShort(1);
            keluar.writeShort(trek.size());
            keluar.writeShort(resolusi);
            for (MidiTrack t : trek) {
                // The whole body is built in memory first, because the chunk length has to be
                // written before it.
                byte[] isi = t.getBytes();
                keluar.writeBytes("MTrk");
                keluar.writeInt(isi.length);
                keluar.write(isi);
            }
        }
    }
}
