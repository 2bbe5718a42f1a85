/*
 * Names the screen elements whose places are stored. Each constant is paired with an Orientation
 * when a region is looked up, as EmuView does for MAIN_SCREEN, and the constants carry no values
 * of their own.
 */
package com.cyderel.retrobox.console.layout;

/**
 * Every element of the game screen whose place can be stored: the on-screen buttons, the game
 * picture (MAIN_SCREEN) and the battery (SOC) and clock (TIME) texts.
 */
public enum InputKey {
    INPUT_A,
    INPUT_B,
    INPUT_C,
    INPUT_X,
    INPUT_Y,
    INPUT_Z,
    INPUT_L,
    INPUT_R,
    INPUT_L2,
    INPUT_R2,
    INPUT_L3,
    INPUT_R3,
    INPUT_START,
    INPUT_SELECT,
    INPUT_ARROW_KEY,
    INPUT_ARROW_KEY_Y,
    INPUT_AB,
    INPUT_MIC,
    INPUT_ANALOG_STICK_L,
    INPUT_ANALOG_STICK_R,
    INPUT_C1,
    INPUT_C2,
    INPUT_C3,
    INPUT_C4,
    INPUT_Z_TRIGGER,
    INPUT_MACRO,
    MAIN_SCREEN,
    SOC,
    TIME
}
