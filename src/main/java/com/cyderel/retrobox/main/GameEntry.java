/*
 * Plain holder for one state slot row: four public, mutable strings set by the caller, with no
 * checks, defaults or behaviour of its own.
 */
package com.cyderel.retrobox.main;

/**
 * One row of the state slot list.
 */
public class GameEntry {

    public String title;

    /**
     * Path of the slot's thumbnail image, or null when the slot has none
     */
    public String thumbnailPath;

    /**
     * Path of the slot's state file, or the no-data text
     */
    public String status;

    /**
     * "MM/dd HH:mm" of the save, or ""
     */
    public String date;
}
