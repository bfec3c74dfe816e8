/*
 * Writes a two-track file with MidiFile and reads it back through javax.sound.midi. The header,
 * the variable-length deltas and the event order are therefore checked by a separate parser. The
 * helper pesan of NotAngkaActivityTest formats each track as strings for comparison.
 */
package com.zalretix.lagugbkp;

import static org.junit.Assert.assertEquals;

import com.zalretix.lagugbkp.event.ProgramChange;
import com.zalretix.lagugbkp.event.meta.Tempo;
import com.zalretix.lagugbkp.event.meta.TimeSignature;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

public class MidiFileTest {

    @Test
    public void berkasTerbacaKembaliOlehJavaSound() throws Exception {
        MidiTrack tempoTrack = new MidiTrack();
        TimeSignature ts = new TimeSignature();
        // The denominator 4 is written as 2, as the expected [3, 2, 24, 8] shows.
        ts.setTimeSignature(3, 4, 24, 8);
        Tempo t = new Tempo();
        // 90 bpm becomes 666667 microseconds, which are the bytes 10, 44, 43.
        t.setBpm(90);
        tempoTrack.insertEvent(ts);
        tempoTrack.insertEvent(t);
        MidiTrack trek = new MidiTrack();
        // The same pitch again where the first ends, then a length that needs three bytes.
        trek.insertNote(25, 60, 100, 0, 480);
        // Channel 25 keeps its low bits, 9. The gap to the last note off takes the delta bytes
        // 0x81 0x9C 0x20.
        trek.insertNote(25, 60, 90, 480, 20000);
        // Inserted last, at tick 0, so it lands after the first note on but before the events at
        // 480. Channel 17 becomes 1.
        trek.insertEvent(new ProgramChange(0, 17, 40));
        File berkas = File.createTempFile("uji", ".mid");
        new MidiFile(480, new ArrayList<MidiTrack>(Arrays.asList(tempoTrack, trek))).writeToFile(berkas);

        Sequence midi = MidiSystem.getSequence(berkas);
        assertEquals(480, midi.getResolution());
        assertEquals("[meta 88[3, 2, 24, 8]@0, meta 81[10, 44, 43]@0, meta 47[]@0]",
                NotAngkaActivityTest.pesan(midi, 0).toString());
        // 144, 192 and 128 are note on, program change and note off. The off at 480 comes before
        // the on at 480 because it was inserted first.
        assertEquals("[144/9/60/100@0, 192/1/40/0@0, 128/9/60/0@480, 144/9/60/90@480, 128/9/60/0@20480, meta 47[]@20480]",
                NotAngkaActivityTest.pesan(midi, 1).toString());
        berkas.delete();
    }
}
