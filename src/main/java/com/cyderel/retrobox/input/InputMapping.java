/*
 * Holds one device's mapping: its descriptor and name, a player number, an enabled flag and a
 * fixed array of ENTRY_COUNT codes. A new mapping starts as player 0, enabled, with every entry
 * UNASSIGNED. The code accessors do not check the entry index, so an index outside 0..39 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.cyderel.retrobox.input;

import java.util.Arrays;

/**
 * The controller mapping of one input device: which key or axis of the device stands for each
 * entry 0..39 (buttons, shortcuts and sticks, as SecondActivity reads them), which player it
 * plays and whether it is in use.
 */
public class InputMapping {

    public static final int ENTRY_COUNT = 40;
    // No Android key code is negative, so an entry holding this never matches a key.
    public static final int UNASSIGNED = -1;
    // Joystick axes are stored as this flag plus one direction bit in the low 12 bits, the code
    // SecondActivity builds from each motion event.
    public static final int AXIS_FLAG = 0x80000000;

    private String descriptor;
    private String name;
    private int player;
    private boolean enabled;
    /**
     * Indexed by entry. setKeyCode writes without checking the range or for duplicates.
     */
    private int[] keyCodes;

    public InputMapping(String descriptor, String name) {
        this.descriptor = descriptor;
        this.name = name;
        this.player = 0;
        this.enabled = true;
        this.keyCodes = new int[ENTRY_COUNT];
        Arrays.fill(this.keyCodes, UNASSIGNED);
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getName() {
        return name;
    }

    public int getPlayer() {
        return player;
    }

    public void setPlayer(int player) {
        this.player = player;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getKeyCode(int entry) {
        return keyCodes[entry];
    }

    public void setKeyCode(int entry, int keyCode) {
        keyCodes[entry] = keyCode;
    }

    /**
     * True when the entry holds a joystick axis code, the only kind the motion path matches by
     * its direction bits. A plain key code there would share bits with unrelated axes.
     */
    public boolean isAssigned(int entry) {
        // UNASSIGNED is -1, which has all bits set, including AXIS_FLAG. The first test is
        // therefore what keeps an empty entry from counting. A plain key code such as 96 fails the
        // flag test and returns false.
        return keyCodes[entry] != UNASSIGNED && (keyCodes[entry] & AXIS_FLAG) != 0;
    }
}
