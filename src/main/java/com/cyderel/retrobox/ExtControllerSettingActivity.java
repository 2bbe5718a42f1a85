/*
 * Edits the list of InputMapping objects that InputMapLoader loads and saves, one per controller
 * descriptor. Tapping a row sets waitingEntry. The next non-keyboard key or joystick move then
 * goes to record, which finds or adds the device's mapping, stores the code, saves the whole list
 * and ends the wait. refresh redraws the status, both check boxes and the rows from current and
 * waitingEntry after every change.
 */
package com.cyderel.retrobox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.input.InputMapLoader;
import com.cyderel.retrobox.input.InputMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the keys and axes of external controllers to the entries the game screen reads. Tapping
 * an entry waits for the next key or stick move; the device it comes from gets that code for the
 * entry. Every exit returns RESULT_OK, so a game screen that started this reloads the mappings.
 */
public class ExtControllerSettingActivity extends AppCompatActivity {

    // The axes in the order of SecondActivity's motion codes: X, Y, Z and RZ take two bits each
    // (plus, minus) from 0x1, the triggers, brake and gas one bit each from 0x100.
    private static final int[] AXES = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS };
    /**
     * Indexed by the bit position of an axis code: bits 0 to 7 are the four sticks' plus and minus
     * directions, and bits 8 to 11 are the triggers, brake and gas, matching what axisCode builds.
     */
    private static final String[] AXIS_NAMES = { "X+", "X-", "Y+", "Y-", "Z+", "Z-", "RZ+", "RZ-",
            "L trigger", "R trigger", "Brake", "Gas" };

    private InputMapLoader loader;
    private List<InputMapping> mappings;
    private InputMapping current;
    private String[] entryNames;
    private List<Integer> entries;
    private ArrayAdapter<String> adapter;
    /**
     * An index into entryNames, not a list position, or -1 while nothing is waiting.
     */
    private int waitingEntry = -1;

    private TextView statusView;
    private CheckBox enabledBox;
    private CheckBox player2Box;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ext_controller_setting);
        setTitle(R.string.title_controller_settings);
        setResult(RESULT_OK, new Intent());

        loader = new InputMapLoader(this);
        mappings = loader.load();
        // The first loaded mapping is shown until a device is recorded; with none loaded, the
        // check boxes stay disabled.
        current = mappings.isEmpty() ? null : mappings.get(0);

        entryNames = getResources().getStringArray(R.array.ext_controller_entries);
        entries = new ArrayList<Integer>();
        // Empty names are left out of the list, so entries maps row positions to entry indices.
        // Names Up, empty, A give entries 0 and 2, and the second row waits for entry 2.
        for (int i = 0; i < entryNames.length; i++) {
            if (!entryNames[i].isEmpty()) {
                entries.add(i);
            }
        }

        statusView = findViewById(R.id.ext_controller_status);
        enabledBox = findViewById(R.id.ext_controller_enabled);
        player2Box = findViewById(R.id.ext_controller_player2);
        ListView list = findViewById(R.id.ext_controller_list);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                waitingEntry = entries.get(position);
                refresh();
            }
        });
        enabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // refresh calls setChecked, which fires this listener; the comparison turns that
                // into a no-op, so only a user's change is saved.
                if (current != null && current.isEnabled() != checked) {
                    current.setEnabled(checked);
                    loader.save(mappings);
                }
            }
        });
        player2Box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (current != null && (current.getPlayer() == 1) != checked) {
                    // Player value 1 is the checked state; unchecking stores 0.
                    current.setPlayer(checked ? 1 : 0);
                    loader.save(mappings);
                }
            }
        });
        refresh();
    }

    /**
     * While an entry waits, every key but BACK is taken for it (BACK stops waiting), before the
     * list can use it to move the selection. A keyboard-source key is not recorded: the game
     * screen passes those by the mappings.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (waitingEntry < 0) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                waitingEntry = -1;
                refresh();
            } else if (event.getSource() != InputDevice.SOURCE_KEYBOARD) {
                // The source is compared for equality, so only a pure keyboard source is skipped;
                // a device reporting keyboard together with another source is recorded.
                record(event.getDevice(), event.getKeyCode());
            }
        }
        // While waiting, every key event is consumed, releases included, so the list never sees
        // it.
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Joystick motion is consumed while waiting even when no axis passes the threshold, so
        // small moves do not reach the list either.
        if (waitingEntry >= 0 && (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            int code = axisCode(event);
            if (code != 0) {
                record(event.getDevice(), code);
            }
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * The code of the axis moved furthest past 0.5, as SecondActivity builds it for that axis and
     * direction, or 0 when no axis is past 0.5.
     */
    static int axisCode(MotionEvent event) {
        int code = 0;
        // Starting at 0.5 means an axis must pass half its range, and each later axis must beat
        // the strongest so far; on a tie, the earlier axis in AXES wins.
        float strongest = 0.5f;
        for (int i = 0; i < AXES.length; i++) {
            float value = event.getAxisValue(AXES[i]);
            if (Math.abs(value) > strongest) {
                strongest = Math.abs(value);
                // Sticks take bit 2i for plus and bit 2i+1 for minus, and the rest one bit each
                // from 0x100. X at -0.8 gives 1 << 1 = 0x2 (X-), and L trigger at 0.9, index 4,
                // gives 0x100.
                code = (i < 4) ? (1 << (2 * i + (value > 0 ? 0 : 1))) : (0x100 << (i - 4));
            }
        }
        // AXIS_FLAG is added so that codeName can tell an axis code from a key code.
        return (code == 0) ? 0 : (InputMapping.AXIS_FLAG | code);
    }

    /**
     * Stores the code for the waiting entry in the mapping of the device it came from, found by
     * its descriptor the way SecondActivity matches it, or a new one for that device.
     */
    private void record(InputDevice device, int code) {
        // Without a device or a descriptor, the empty string is used, so all such events share one
        // mapping.
        String descriptor = "";
        String name = "";
        if (device != null) {
            if (device.getDescriptor() != null) {
                descriptor = device.getDescriptor();
            }
            if (device.getName() != null) {
                name = device.getName();
            }
        }
        current = null;
        for (InputMapping mapping : mappings) {
            if (mapping.getDescriptor().equals(descriptor)) {
                current = mapping;
            }
        }
        if (current == null) {
            current = new InputMapping(descriptor, name);
            mappings.add(current);
        }
        // current now points at the device just used, so the status and the check boxes switch to
        // it.
        current.setKeyCode(waitingEntry, code);
        loader.save(mappings);
        waitingEntry = -1;
        refresh();
    }

    private void refresh() {
        // A waiting entry is reported before the device name, and the no-device text appears only
        // when nothing was ever loaded or recorded.
        if (waitingEntry >= 0) {
            statusView.setText(getString(R.string.ext_controller_waiting, entryNames[waitingEntry]));
        } else if (current == null) {
            statusView.setText(R.string.ext_controller_no_device);
        } else {
            statusView.setText(getString(R.string.ext_controller_device, current.getName()));
        }
        enabledBox.setEnabled(current != null);
        player2Box.setEnabled(current != null);
        enabledBox.setChecked(current != null && current.isEnabled());
        player2Box.setChecked(current != null && current.getPlayer() == 1);

        // Rows are rebuilt in the order of entries, so list positions stay aligned with it for the
        // click listener.
        adapter.clear();
        for (int entry : entries) {
            adapter.add(entryNames[entry] + ": " + codeName(entry));
        }
        adapter.notifyDataSetChanged();
    }

    private String codeName(int entry) {
        int code = (current == null) ? InputMapping.UNASSIGNED : current.getKeyCode(entry);
        if (code == InputMapping.UNASSIGNED) {
            return getString(R.string.ext_controller_unassigned);
        }
        if ((code & InputMapping.AXIS_FLAG) != 0) {
            // The lowest set bit among the twelve axis bits picks the name, for example 0x100
            // gives L trigger; a flagged code with none of them set falls through to the key-code
            // name.
            for (int bit = 0; bit < AXIS_NAMES.length; bit++) {
                if ((code & (1 << bit)) != 0) {
                    return AXIS_NAMES[bit];
                }
            }
        }
        // Key codes show their KeyEvent constant name without the prefix, so KEYCODE_BUTTON_A
        // shows as BUTTON_A.
        return KeyEvent.keyCodeToString(code).replace("KEYCODE_", "");
    }
}
