package com.cyderel.retrobox.cheat;

import android.content.Context;

import com.cyderel.retrobox.EmuRouter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * The cheats of one ROM, held as three parallel lists indexed together. They are kept in a text
 * file per ROM, one cheat a line: enabled, title and code separated by tabs. A code may hold
 * several codes on separate lines; line breaks, tabs and backslashes are written escaped.
 */
public class CheatManager {

    public enum CheatOperation {
        USER_ADD,
        USER_UPDATE
    }

    public ArrayList<String> titles;
    public ArrayList<String> codes;
    public ArrayList<Boolean> enabledFlags;

    private File file;
    private Context context;

    public CheatManager(Context context, String romPath) {
        this.context = context;
        titles = new ArrayList<String>();
        codes = new ArrayList<String>();
        enabledFlags = new ArrayList<Boolean>();

        file = new File(new File(context.getFilesDir(), "cheats"), new File(romPath).getName() + ".txt");
    }

    /**
     * Replaces the lists with the file's cheats. create makes an empty file when the ROM has none
     * yet (the editing screen asks for it).
     */
    public void load(boolean create) {
        titles.clear();
        codes.clear();
        enabledFlags.clear();

        if (!file.exists()) {
            if (create) {
                write();
            }
            return;
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] values = line.split("\t", -1);
                if (values.length == 3) {
                    enabledFlags.add(values[0].equals("true"));
                    titles.add(unescape(values[1]));
                    codes.add(unescape(values[2]));
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * USER_ADD inserts the cheat at position, USER_UPDATE overwrites the one there. An empty code
     * is refused, and so is one with a line the console's core finds invalid (the game screen
     * sends each line to the core on its own). Returns whether the cheat was stored.
     */
    public boolean save(String name, String code, Boolean enabled, int position, CheatOperation operation) {
        if (code == null || code.trim().isEmpty()) {
            return false;
        }
        EmuRouter.loadSystemEnabled(context);
        for (String line : code.split(System.getProperty("line.separator"))) {
            if (!EmuRouter.checkCheatCode(line).isEmpty()) {
                return false;
            }
        }

        if (operation == CheatOperation.USER_ADD) {
            titles.add(position, name);
            codes.add(position, code);
            enabledFlags.add(position, enabled);
        } else {
            titles.set(position, name);
            codes.set(position, code);
            enabledFlags.set(position, enabled);
        }
        return write();
    }

    public void delete(int position) {
        titles.remove(position);
        codes.remove(position);
        enabledFlags.remove(position);
        write();
    }

    public void setEnabled(int position, Boolean enabled) {
        enabledFlags.set(position, enabled);
        write();
    }

    private boolean write() {
        try {
            file.getParentFile().mkdirs();
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            for (int i = 0; i < titles.size(); i++) {
                writer.write(enabledFlags.get(i) + "\t" + escape(titles.get(i)) + "\t" + escape(codes.get(i)));
                writer.newLine();
            }
            writer.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static String unescape(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                if (c == 't') {
                    c = '\t';
                } else if (c == 'r') {
                    c = '\r';
                } else if (c == 'n') {
                    c = '\n';
                }
            }
            builder.append(c);
        }
        return builder.toString();
    }
}
