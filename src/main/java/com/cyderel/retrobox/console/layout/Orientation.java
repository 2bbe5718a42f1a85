/*
 * Pairs with an InputKey, so each element keeps separate landscape and portrait regions.
 */
package com.cyderel.retrobox.console.layout;

/**
 * Screen orientation a stored layout region belongs to.
 */
public enum Orientation {
    LANDSCAPE,
    PORTRAIT
}
