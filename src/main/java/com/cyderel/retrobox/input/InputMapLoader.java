/*
 * Stores the list of input mappings as a JSON array string in a private preferences file. load
 * parses each object into an InputMapping. save writes every field of every mapping back and
 * replaces the whole stored list. Each object holds descriptor, name, player, enabled and a keys
 * array with one code per entry.
 */
package com.cyderel.retrobox.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the controller mappings that ExtControllerSettingActivity records. They are
 * kept as one JSON list in their own preferences file.
 */
public class InputMapLoader {

    private final String tag = InputMapLoader.class.getSimpleName();
    private static final String PREFS_NAME = "input_mappings";
    private static final String KEY_MAPPINGS = "mappings";

    private SharedPreferences prefs;

    public InputMapLoader(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved mappings, or an empty list when none are saved.
     */
    public List<InputMapping> load() {
        List<InputMapping> mappings = new ArrayList<InputMapping>();
        try {
            // With nothing stored, the default "[]" gives an empty list.
            JSONArray list = new JSONArray(prefs.getString(KEY_MAPPINGS, "[]"));
            for (int i = 0; i < list.length(); i++) {
                // A malformed item or a missing field throws. The catch keeps the mappings read
                // before it and drops the rest.
                JSONObject item = list.getJSONObject(i);
                InputMapping mapping = new InputMapping(item.getString("descriptor"), item.getString("name"));
                mapping.setPlayer(item.getInt("player"));
                mapping.setEnabled(item.getBoolean("enabled"));
                JSONArray codes = item.getJSONArray("keys");
                // A shorter keys array leaves the remaining entries UNASSIGNED, and codes beyond
                // ENTRY_COUNT are ignored, so stored arrays of other lengths still load.
                for (int entry = 0; entry < codes.length() && entry < InputMapping.ENTRY_COUNT; entry++) {
                    mapping.setKeyCode(entry, codes.getInt(entry));
                }
                mappings.add(mapping);
            }
        } catch (JSONException e) {
            Log.e(tag, "broken input mappings", e);
        }
        return mappings;
    }

    public void save(List<InputMapping> mappings) {
        JSONArray list = new JSONArray();
        try {
            for (InputMapping mapping : mappings) {
                JSONObject item = new JSONObject();
                item.put("descriptor", mapping.getDescriptor());
                item.put("name", mapping.getName());
                item.put("player", mapping.getPlayer());
                item.put("enabled", mapping.isEnabled());
                JSONArray codes = new JSONArray();
                // Always writes ENTRY_COUNT codes, with unassigned entries stored as -1.
                for (int entry = 0; entry < InputMapping.ENTRY_COUNT; entry++) {
                    codes.put(mapping.getKeyCode(entry));
                }
                item.put("keys", codes);
                list.put(item);
            }
        } catch (JSONException e) {
            Log.e(tag, "cannot store input mappings", e);
            // Returns before writing, so the previously stored list stays as it was.
            return;
        }
        // commit writes synchronously and blocks the caller until it is done. The new array
        // replaces the old string as a whole.
        prefs.edit().putString(KEY_MAPPINGS, list.toString()).commit();
    }
}
