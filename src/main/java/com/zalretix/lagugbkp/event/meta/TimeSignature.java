/*
 * A four-byte time signature meta event, always at tick 0. Its values are stored as given and cut
 * to bytes only when written.
 */
package com.zalretix.lagugbkp.event.meta;

import com.zalretix.lagugbkp.event.MidiEvent;

/**
 * The time signature meta event at tick 0: numerator, denominator (written as its power of two),
 * MIDI clocks a metronome click and 32nd notes a quarter note; 4/4, 24, 8 at first.
 */
public class TimeSignature extends MidiEvent {

    private int pembilang = 4, penyebut = 4, meter = 24, per32 = 8;

    public TimeSignature() {
        super(0);
    }

    /**
     * No checks are made here; each value is cut to its low eight bits in getData.
     */
    public void setTimeSignature(int pembilang, int penyebut, int meter, int per32) {
        this.pembilang = pembilang;
        this.penyebut = penyebut;
        this.meter = meter;
        this.per32 = per32;
    }

    @Override
    public byte[] getData() {
        // The denominator is written as its trailing zero count, so 4 gives 2 and 8 gives 3.
        return new byte[] {(byte) 0xFF, 0x58, 4, (byte) pembilang,
                (byte) Integer.numberOfTrailingZeros(penyebut), (byte) meter, (byte) per32};
    }
}
