/*
 * Runs incoming MIDI bytes through a state machine driven by their header. RESET starts a header.
 * parseHeader reads the buffered bytes to pick an expected length and a state. PROCESS then hands
 * the buffer to a matched template's callback, the discovery listener or the pending template, and
 * usually returns to IDLE. The template set and the listener are static, so every instance shares
 * them. Buffer elements must be Byte objects, and the header checks read fixed positions, so they
 * need at least four buffered bytes, or six for the template branch.
 */
package com.ralvarex;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public final class SysexBuffer {
    
    String name;
    
    static protected Set<Template> templates;
    
    private Template matched;
    private Template pending;
    
    private static PeripheralListener listener;
    
    int length;
    int index;
    int state;
    
    Vector buffer;
    
    public SysexBuffer() {
        super();
        this.buffer = new Vector();
        this.name = "MidiStatus";
        // Both constructors end in reset, so a new buffer starts IDLE with no matched or pending
        // template.
        this.reset();
    }
    
    public SysexBuffer(final int size) {
        super();
        this.buffer = new Vector();
        this.name = "MidiStatus";
        // Only capacity is reserved; the vector stays empty, so header reads still fail until
        // bytes are added.
        this.buffer.ensureCapacity(size);
        this.reset();
    }
    
    private void reset() {
        this.state = State.IDLE;
        this.matched = null;
        this.pending = null;
        this.index = 0;
        this.length = 0;
    }
    
    public static void setListener(final PeripheralListener listener) {
        SysexBuffer.listener = listener;
    }
    
    public final void handleEvent(final int action, final String name) {
        switch (action) {
            case Action.RESET: {
                this.state = State.HEADER;
                this.index = 0;
                // Six matches the header bytes, indices 0 to 5, that parseHeader reads in its
                // template branch.
                this.length = 6;
                break;
            }
            case Action.PROCESS: {
                // A matched message is delivered only once index has reached the length taken from
                // its template; with index still short, control falls through to the checks below.
                if (this.state == State.MATCHED && this.index == this.length) {
                    // The parser must also report this name as enabled, otherwise the message is
                    // dropped, but the state still returns to IDLE.
                    if (this.matched != null && MidiParser.getInstance().isEnabled(name)) {
                        this.matched.callback.onMessage(this.buffer);
                        this.matched = null;
                    }
                    this.state = State.IDLE;
                    break;
                }
                if (this.state == State.SYSEX) {
                    if (SysexBuffer.listener != null) {
                        SysexBuffer.listener.onDiscovered(this.buffer, name);
                    }
                    this.state = State.IDLE;
                    break;
                }
                // For a 126,0,6,1 header the buffer goes to pending and the state is left
                // unchanged.
                if (((Byte) this.buffer.elementAt(0)).byteValue() == 126 && ((Byte) this.buffer.elementAt(1)).byteValue() == 0 && ((Byte) this.buffer.elementAt(2)).byteValue() == 6 && ((Byte) this.buffer.elementAt(3)).byteValue() == 1 && this.pending != null) {
                    this.pending.callback.onMessage(this.buffer);
                    break;
                }
                break;
            }
            case Action.FINISH: {
                this.state = State.IDLE;
                break;
            }
        }
    }
    
    /**
     * Inspects the buffered header bytes and sets the expected message length,
     * switching state when a SysEx reply or a registered template is recognised.
     */
    final void parseHeader() {
        // The checks run in order and the first that fits wins, and byte 1 is not checked in the
        // first two. For example 126,5,6,2 selects SYSEX with length 12, while 126,5,6,1 only sets
        // length 6 and keeps the current state.
        if (((Byte) this.buffer.elementAt(0)).byteValue() == 126 && ((Byte) this.buffer.elementAt(2)).byteValue() == 6 && ((Byte) this.buffer.elementAt(3)).byteValue() == 2) {
            this.state = State.SYSEX;
            this.length = 12;
        }
        else if (((Byte) this.buffer.elementAt(0)).byteValue() == 126 && ((Byte) this.buffer.elementAt(2)).byteValue() == 6 && ((Byte) this.buffer.elementAt(3)).byteValue() == 1) {
            this.length = 6;
        }
        else if (((Byte) this.buffer.elementAt(0)).byteValue() == 0 && ((Byte) this.buffer.elementAt(1)).byteValue() == 1 && ((Byte) this.buffer.elementAt(2)).byteValue() == 56) {
            final byte status = ((Byte) this.buffer.elementAt(3)).byteValue();
            final byte data1 = ((Byte) this.buffer.elementAt(4)).byteValue();
            final byte data2 = ((Byte) this.buffer.elementAt(5)).byteValue();
            // A template byte of 127 acts as a wildcard for status and data1
            for (final Template template : templates) {
                // data2 must match exactly. With the default template (127,116,52), bytes 3 to 5
                // of 40,116,52 match and set length 9 and MATCHED, while 40,115,52 does not. The
                // loop has no break, so when several templates match, the last one visited wins,
                // and HashSet order is unspecified.
                if (((template.status != Byte.MAX_VALUE && template.status != status) || (template.data1 != Byte.MAX_VALUE && template.data1 != data1)) || template.data2 != data2) {
                    continue;
                }
                this.matched = template;
                this.length = template.sequenceLength;
                this.state = State.MATCHED;
            }
        }
    }
    
    static {
        // Initialised once per class load and shared by every instance.
        SysexBuffer.templates = new HashSet<Template>();
        SysexBuffer.listener = null;
    }
    
    static final class Action
    {
        public static final int RESET = 1;
        public static final int PROCESS = 2;
        public static final int FINISH = 3;
        
        protected Action() {
        }
    }
    
    static final class State
    {
        public static final int IDLE = 1;
        public static final int HEADER = 2;
        public static final int MATCHED = 3;
        public static final int SYSEX = 4;
        
        protected State() {
        }
    }
    
    public static final class Template
    {
        protected MessageListener callback;
        protected byte status;
        protected byte data1;
        protected byte data2;
        protected int sequenceLength;
        
        /**
         * The defaults accept any status, data1 116 and data2 52, with a message length of 9; the
         * fields are protected, so code in the same package can change them.
         */
        public Template(final MessageListener callback) {
            this.status = Byte.MAX_VALUE;
            this.data1 = 116;
            this.data2 = 52;
            this.sequenceLength = 9;
            this.callback = callback;
        }

    }
    
}
