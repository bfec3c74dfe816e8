/*
 * A three-byte tempo meta event, always at tick 0.
 */
package com.zalretix.lagugbkp.event.meta;

import com.zalretix.lagugbkp.event.MidiEvent;

/** The tempo meta event at tick 0, stored as microseconds a quarter note; 120 bpm at first. */
public class Tempo extends MidiEvent {

    private int mikrodetik = 500000;

    public Tempo() {
        super(0);
    }

    public void setBpm(float bpm) {
        // For example, 90 bpm gives 666666.69, which rounds to 666667.
        mikrodetik = Math.round(60000000 / bpm);
    }

    @Override
    public byte[] getData() {
        // Only the low 24 bits are written, so 666667 becomes the bytes 10, 44, 43.
        return new byte[] {(byte) 0xFF, 0x51, 3,
                (byte) (mikrodetik >> 16), (byte) (mikrodetik >> 8), (byte) mikrodetik};
    }
}
