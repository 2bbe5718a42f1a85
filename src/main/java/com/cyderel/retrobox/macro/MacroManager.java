/*
 * Keeps the user's macros and stores them one per line in the file whose path AppSettings gives.
 * Each macro has a name, a comma-separated step list, an interval and an enabled flag. Every
 * mutator changes the four public lists and then rewrites the file through save. Playback takes
 * two stages. countSelectedCodes picks the first enabled macro and remembers its index.
 * getSelectedInterval and getKeyCode then read that macro's interval and turn each step into a key
 * code through ConsoleSettings.
 */
package com.cyderel.retrobox.macro;

import android.content.Context;

import com.cyderel.retrobox.AppSettings;
import com.cyderel.retrobox.console.ConsoleSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Macro entries are held as four parallel lists indexed together. The macro file is rewritten
 * after every change.
 */
public class MacroManager {
    
    /**
     * Field delimiter of the file format. save joins fields with it and load passes it to split as
     * a regex, so both must use the same value; "@@" has no regex meaning.
     */
    private final String separator = "@@";
    /**
     * names, codes, intervals and enabled must keep the same length and order. Every mutator
     * changes all four.
     */
    public ArrayList<String> names;
    public ArrayList<String> codes;
    public ArrayList<Integer> intervals;
    public ArrayList<Boolean> enabled;

    /**
     * Set only by countSelectedCodes. getSelectedInterval and getKeyCode read it, so call
     * countSelectedCodes first.
     */
    private int selectedIndex;
    private Context context;
    private AppSettings settings;
    /**
     * Read again from settings on every load and save, so a changed path takes effect at the next
     * file access.
     */
    private String filePath;

    public MacroManager(Context context) {
        this.context = context;

        settings = new AppSettings(context);

        this.names = new ArrayList<String>();
        this.codes = new ArrayList<String>();
        this.intervals = new ArrayList<Integer>();
        this.enabled = new ArrayList<Boolean>();

        // -1 until countSelectedCodes finds an enabled entry.
        this.selectedIndex = -1;
    }

    /**
     * Appends to the current lists without clearing them, so loading twice duplicates the entries.
     */
    public void load() {
        // A null path leaves the lists unchanged.
        filePath = settings.getMacroFilePath();
        if(filePath == null) return;

        File file = new File(filePath);
        if(!file.exists()) {
            return;
        }

        int interval;
        String line;
        String[] values;
        String code;
        Boolean selected;

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            // Each line: name@@interval@@code@@enabled
            while((line = br.readLine()) != null) {
                values = line.split(separator);
                // Lines that don't split into exactly four fields are skipped. This includes a
                // name or code containing @@, and a line whose last field is empty, since split
                // drops trailing empty fields.
                if(values.length == 4) {
                    // A non-numeric interval throws, and the catch below stops loading at that
                    // line. Entries read before it remain.
                    interval = Integer.valueOf(values[1]);
                    code = values[2];
                    // Anything other than exactly "true" loads as disabled.
                    selected = values[3].equals("true");

                    // Goes through addEntry so that all four lists grow together.
                    addEntry(values[0], interval, code, selected);
                }
            }
        }
        catch(Exception e) {
            // Read errors are only logged, and the lists keep what was loaded.
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the whole file from the lists. Does nothing when no path is set.
     */
    public void save() {
        filePath = settings.getMacroFilePath();
        if(filePath == null) return;

        try {
            File file = new File(filePath);
            // FileWriter truncates the file, so entries removed from the lists disappear from the
            // file.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));

            for(int i = 0; i < names.size(); i++) {
                // String.valueOf of the Boolean writes "true" or "false", and "true" is the only
                // form load reads back as enabled.
                writer.write(names.get(i) + separator + String.valueOf(intervals.get(i)) + separator
                        + codes.get(i) + separator + String.valueOf(enabled.get(i)));
                writer.newLine();
            }

            writer.flush();
            writer.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * intervals.remove(i) receives an int, so it removes by position and not by Integer value. An
     * out-of-range i throws at names.remove, before any list changes. selectedIndex is not
     * adjusted, so call countSelectedCodes again afterwards.
     */
    public void removeEntry(int i) {
        names.remove(i);
        intervals.remove(i);
        codes.remove(i);
        enabled.remove(i);

        save();
    }

    /**
     * Checking an entry unchecks all others, so at most one is enabled after a check. Unchecking
     * changes only entry i.
     */
    public void setActive(int i, Boolean checked) {
        if(!checked) {
            enabled.set(i, checked);
        }
        else {
            for(int it = 0; it < enabled.size(); it++) {
                // With three entries and i = 1, the flags become false, true, false.
                enabled.set(it, it == i);
            }
        }

        save();
    }

    /**
     * Always returns true. The file is rewritten on every call, including once per line during
     * load.
     */
    public boolean addEntry(String name, int interval, String code, Boolean selected) {
        names.add(name);
        intervals.add(interval);
        codes.add(code);
        enabled.add(selected);

        save();

        return true;
    }

    /**
     * Same as addEntry with selected set to false.
     */
    public boolean addDisabledEntry(String name, int interval, String code) {
        names.add(name);
        intervals.add(interval);
        codes.add(code);
        enabled.add(false);

        save();

        return true;
    }

    /**
     * Replaces entry i in place. Unlike setActive, enabling here does not uncheck the others, so
     * several entries can be enabled and countSelectedCodes takes the first of them.
     */
    public boolean updateEntry(String name, int interval, String code, Boolean selected, int i) {
        names.set(i, name);
        intervals.set(i, interval);
        codes.set(i, code);
        enabled.set(i, selected);

        save();

        return true;
    }

    /**
     * Selects the first enabled entry and returns how many comma-separated steps its code has;
     * "UP,DOWN,A+B" gives 3. When entries exist but none is enabled, it returns 0 and sets
     * selectedIndex to -1.
     */
    public int countSelectedCodes() {
        // With no entries it returns before resetting selectedIndex, so the earlier value stays.
        if(codes.size() == 0) {
            return 0;
        }

        int count = 0;
        selectedIndex = -1;

        for(int i = 0; i < codes.size(); i++) {
            if(enabled.get(i)) {
                selectedIndex = i;
                break;
            }
        }

        if(selectedIndex >= 0) {
            // split drops trailing empty fields: "UP,DOWN," counts 2, and an empty code counts 1.
            count = codes.get(selectedIndex).split(",").length;
        }

        return count;
    }

    public int getSelectedInterval() {
        // Returns 0 when there are no entries, or when the stored index is past the end, for
        // example after entries were removed.
        if(codes.size() == 0 || selectedIndex >= codes.size()) {
            return 0;
        }

        return intervals.get(selectedIndex);
    }

    /**
     * Maps step keyIndex of the selected code to a key code through the console's button labels.
     * Returns -1 when the index is out of range or a single label matches nothing.
     */
    public int getKeyCode(int keyIndex) {
        int fallback = -1;

        if(codes.size() == 0 || selectedIndex >= codes.size()) {
            return fallback;
        }

        // Steps aren't trimmed, so "A, B" yields " B", which matches no label.
        String[] steps = codes.get(selectedIndex).split(",");
        if(keyIndex >= steps.length) {
            return fallback;
        }

        // Labels and key codes are read as parallel arrays: the key code for buttonLabels[i] is
        // keycodes[i].
        ConsoleSettings consoleSettings = new ConsoleSettings(context);
        String[] buttonLabels = consoleSettings.getButtonLabels();
        int[] keycodes = consoleSettings.getKeyCodes();
        String step = steps[keyIndex];
        // Splits on a literal plus; the backslashes escape the regex meta character.
        String[] keyPieces = step.split("\\+");
        int matchCount = 0;
        int result = 0;

        // Only a step without a plus is matched against whole labels. The first matching label
        // wins, so duplicate labels resolve to the lowest index.
        if(keyPieces.length == 1) {
            for(int i = 0; i < buttonLabels.length; i++) {
                if(buttonLabels[i].equals(step)) {
                    return keycodes[i];
                }
            }
        }
        else if(keyPieces.length == 2) {
            // A combination like "A+B" yields the OR of both key codes
            for(int i = 0; i < buttonLabels.length; i++) {

                // Both pieces are tested against every label, so "B+A" finds the same codes as
                // "A+B".
                if(buttonLabels[i].equals(keyPieces[0])) {
                    result |= keycodes[i];
                    matchCount++;
                }

                if(buttonLabels[i].equals(keyPieces[1])) {
                    result |= keycodes[i];
                    matchCount++;
                }

                // Both labels are found. A repeated label like "A+A" counts twice at the same
                // index.
                if(matchCount == 2) {
                    return result;
                }
            }

            // Reached when fewer than two labels matched. It returns the code of the one found, or
            // 0 when none matched. If A maps to 1 and B to 2, "A+B" gives 3 only when both match.
            return result;
        }

        // Also reached for codes with more than two pieces, such as "A+B+C".
        return fallback;
    }
}
