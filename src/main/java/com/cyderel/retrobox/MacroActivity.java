/*
 * Edits the macros held by MacroManager, whose parallel lists names, codes, intervals and enabled
 * share one index per macro. The list rows are rebuilt from those lists after every change, so a
 * row's position is always the manager index that the click handlers use. Every dialog is kept in
 * one field so that onDestroy can close whichever one is still showing.
 */
package com.cyderel.retrobox;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.macro.MacroManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the macros. A tap makes a macro the active one (or turns it off), a long tap edits or
 * deletes it, and the add item creates one. A macro is a name, an interval in ms and a
 * comma-separated key sequence such as "UP,DOWN,A+B".
 */
public class MacroActivity extends AppCompatActivity {

    private static final int MENU_ADD = 1;

    private MacroManager macros;
    private ListView listView;
    /**
     * The last dialog created, either the edit/delete choice or the edit form; dismissing it in
     * onDestroy keeps a showing dialog from outliving the activity.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_macro);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_macro);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        macros = new MacroManager(this);
        // Loaded before the listeners and refreshList read the manager's lists.
        macros.load();

        listView = (ListView) findViewById(R.id.macro_list);
        // Multiple choice only gives rows a check mark; refreshList sets the check states from
        // enabled, and the list does not keep them.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes the manager directly; the toggle goes to the manager, and the
                // list is redrawn from its state rather than from the click's own check change.
                macros.setActive(position, !macros.enabled.get(position));
                refreshList();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                String[] actions = {getString(R.string.macro_edit), getString(R.string.macro_delete)};
                AlertDialog.Builder builder = new AlertDialog.Builder(MacroActivity.this);
                builder.setTitle(macros.names.get(position));
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Item 0 is edit; any other choice deletes at once, without asking.
                        if (which == 0) {
                            showEditDialog(position);
                        } else {
                            macros.removeEntry(position);
                            refreshList();
                        }
                    }
                });
                dialog = builder.create();
                dialog.show();
                return true;
            }
        });
        refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD, 0, R.string.macro_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_ADD:
                showEditDialog(-1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the rows from the manager; a row is checked while its macro is the active one.
     */
    private void refreshList() {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < macros.names.size(); i++) {
            rows.add(getString(R.string.macro_row, macros.names.get(i), macros.codes.get(i), macros.intervals.get(i)));
        }
        // A fresh adapter replaces the rows; setAdapter also resets the check states, so they are
        // applied after it.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        for (int i = 0; i < rows.size(); i++) {
            listView.setItemChecked(i, macros.enabled.get(i));
        }
    }

    /**
     * Edits the macro at position, or adds a new (inactive) one when position is -1. The dialog
     * stays open with a toast while a field is empty, the interval is not a number or a step of
     * the keys is not a button label of the console (or two joined by "+"). Spaces around the
     * commas are dropped.
     */
    private void showEditDialog(final int position) {
        final EditText name = new EditText(this);
        final EditText interval = new EditText(this);
        final EditText keys = new EditText(this);
        name.setHint(R.string.macro_name);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        interval.setHint(R.string.macro_interval);
        interval.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The hint lists the console's button labels joined by commas, the same labels that
        // isConsoleKeys accepts.
        keys.setHint(TextUtils.join(",", new ConsoleSettings(this).getButtonLabels()));
        keys.setInputType(InputType.TYPE_CLASS_TEXT);
        if (position >= 0) {
            name.setText(macros.names.get(position));
            interval.setText(String.valueOf(macros.intervals.get(position)));
            keys.setText(macros.codes.get(position));
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(name);
        layout.addView(interval);
        layout.addView(keys);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(position < 0 ? R.string.macro_add : R.string.macro_edit);
        builder.setMessage(R.string.macro_keys);
        builder.setView(layout);
        // The OK listener is null here and is set on the button after show, because a builder
        // listener always closes the dialog; getButton only returns the button once the dialog is
        // shown.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameText = name.getText().toString().trim();
                // For example, " A , B+UP " becomes A,B+UP; spaces next to a + are kept and then
                // fail the label check.
                String keysText = keys.getText().toString().trim().replaceAll("\\s*,\\s*", ",");
                int ms;
                try {
                    // An empty field or a value beyond int range throws NumberFormatException and
                    // becomes -1, which the check below rejects; 0 passes.
                    ms = Integer.parseInt(interval.getText().toString());
                } catch (NumberFormatException e) {
                    ms = -1;
                }
                if (nameText.isEmpty() || !isConsoleKeys(keysText) || ms < 0) {
                    Toast.makeText(MacroActivity.this, R.string.macro_invalid, Toast.LENGTH_LONG).show();
                    return;
                }
                // New macros start inactive, and an edit passes the macro's current enabled flag
                // back to the manager.
                if (position < 0) {
                    macros.addDisabledEntry(nameText, ms, keysText);
                } else {
                    macros.updateEntry(nameText, ms, keysText, macros.enabled.get(position), position);
                }
                // Dismissed only after a valid save, and then the rows are rebuilt to show the
                // change.
                dialog.dismiss();
                refreshList();
            }
        });
    }

    /**
     * Whether each comma-separated step is one of the console's button labels or two joined by
     * "+", the steps MacroManager.getKeyCode turns into keys.
     */
    private boolean isConsoleKeys(String keysText) {
        List<String> labels = Arrays.asList(new ConsoleSettings(this).getButtonLabels());
        // The -1 limit keeps empty pieces, so a trailing comma or plus yields an empty step or
        // piece that must itself be a label to pass.
        for (String step : keysText.split(",", -1)) {
            String[] pieces = step.split("\\+", -1);
            // A step may have one or two pieces: A checks A twice, A+B checks both, and A+B+C
            // fails on length.
            if (pieces.length > 2 || !labels.contains(pieces[0]) || !labels.contains(pieces[pieces.length - 1])) {
                return false;
            }
        }
        return true;
    }
}
