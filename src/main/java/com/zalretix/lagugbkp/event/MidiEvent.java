/*
 * Base of every track event: a tick fixed at construction plus the bytes a subclass returns, which
 * MidiTrack writes as they are.
 */
package com.zalretix.lagugbkp.event;

/** An event of a MIDI track at its tick: the track writes the delta time, then getData(). */
public abstract class MidiEvent {

    public final long tick;

    protected MidiEvent(long tick) {
        this.tick = tick;
    }

    public abstract byte[] getData();
}
