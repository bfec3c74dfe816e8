/*
 * A two-byte channel message whose program is cut to seven bits.
 */
package com.zalretix.lagugbkp.event;

/** Sets the General MIDI program of a channel; a channel above 15 keeps its low four bits. */
public class ProgramChange extends MidiEvent {

    private final int kanal, program;

    public ProgramChange(long tick, int kanal, int program) {
        super(tick);
        this.kanal = kanal;
        this.program = program;
    }

    @Override
    public byte[] getData() {
        // For example, channel 17 with program 40 writes 0xC1 0x28, which reads back as channel 1.
        return new byte[] {(byte) (0xC0 | (kanal & 0x0F)), (byte) (program & 0x7F)};
    }
}
