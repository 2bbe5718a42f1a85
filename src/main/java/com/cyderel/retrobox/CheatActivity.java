/*
 * Shows the cheat codes stored for one ROM as a list in which each row can be switched on or off,
 * selected for batch actions, edited, cloned or deleted. A CheatManager, built from the
 * ROM_FILE_PATH extra, holds three parallel lists: titles, codes and enabled flags. The adapter's
 * CheatItem rows mirror those lists by index, so each change is written to the store first and
 * only then patches or rebuilds the adapter. Tapping a row checks it in the ListView, starts a
 * contextual action mode and highlights the row. The action-mode menu and the toolbar add button
 * share one edit dialog, whose Save handler picks add or update from the operation field.
 * Finishing the screen always reports RESULT_OK.
 */
package com.cyderel.retrobox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ListViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyderel.retrobox.ads.BannerAd;
import com.cyderel.retrobox.cheat.CheatManager;
import com.cyderel.retrobox.cheat.CheatManager.CheatOperation;
import com.cyderel.retrobox.console.ConsoleSettings;

import java.util.ArrayList;
import java.util.List;

import com.clashOfSuper.heroesMarvelCap.R;

public class CheatActivity extends AppCompatActivity {

    /**
     * Reassigned on every refreshList call; the action-mode callback and the save paths read it
     * for checked positions and the current adapter.
     */
    private ListViewCompat listView;
    /**
     * Non-null only while selection mode is open; a row tap starts the mode when this is null, and
     * onDestroyActionMode resets it.
     */
    private ActionMode actionMode;
    /**
     * Holds the most recently shown dialog so that onDestroy can dismiss it if it is still on
     * screen.
     */
    private AlertDialog dialog;

    private AppSettings settings;
    private ConsoleSettings hints;

    private BannerAd bannerAd;
    private com.applovin.adview.AppLovinAdView adView;

    /**
     * Index i of its titles, codes and enabledFlags lists describes the same cheat as adapter row
     * i, and every position-based call here depends on that alignment.
     */
    private CheatManager store;
    /**
     * Read by the edit dialog's Save handler when the button is pressed, so it must be set before
     * showEditDialog is called: USER_ADD appends a cheat, and any other value updates the cheat at
     * the dialog's position.
     */
    private CheatOperation operation;

    /**
     * View-side copy of one stored cheat; selected is never saved and only mirrors the ListView
     * check state so that the row can be highlighted.
     */
    private class CheatItem {

        String title;
        String code;
        boolean enabled = true;
        boolean selected = false;
    }

    private class CheatAdapter extends ArrayAdapter<CheatItem> {

        private LayoutInflater inflater;

        public CheatAdapter(Context context, int layoutId, List<CheatItem> objects) {
            super(context, layoutId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            CheatItem item = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_cheat_list_item, null);
            }
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListViewCompat listView = (ListViewCompat) parent;
                    listView.performItemClick(v, position, v.getId());
                }
            };
            Switch toggle = (Switch) convertView.findViewById(R.id.cheat_item_switch);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.cheat_item_title);
            TextView txtCode = (TextView) convertView.findViewById(R.id.cheat_item_code);
            View rowLayout = convertView.findViewById(R.id.cheat_item_row);
            toggle.setOnClickListener(clickListener);
            rowLayout.setOnClickListener(clickListener);
            txtTitle.setText(item.title);
            txtCode.setText(item.code);
            toggle.setChecked(item.enabled);
            // Reset to white first, because a recycled view may still carry the selection color
            // from the row it showed before.
            convertView.setBackgroundColor(Color.WHITE);
            if (item.selected) {
                convertView.setBackgroundColor(Color.rgb(0, 188, 212));
            }
            return convertView;
        }
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_cheat_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (listView != null) {
                int count = listView.getCheckedItemCount();
                // Edit and clone only apply to a single selected cheat
                if (count > 1) {
                    menu.findItem(R.id.menu_cheat_edit).setVisible(false);
                    menu.findItem(R.id.menu_cheat_clone).setVisible(false);
                } else if (count == 1) {
                    menu.findItem(R.id.menu_cheat_edit).setVisible(true);
                    menu.findItem(R.id.menu_cheat_clone).setVisible(true);
                }
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Positions come back in ascending order, so position is the lowest checked row; for
            // example, with rows 2 and 4 checked, edit or clone acts on row 2.
            final ArrayList<Integer> selected = getCheckedPositions(listView);
            if (selected.size() == 0) {
                return true;
            }
            int position = selected.get(0);
            switch (item.getItemId()) {
                case R.id.menu_cheat_edit: {
                    // Read from the store rather than the adapter, which is valid only because
                    // both use the same index.
                    String title = store.titles.get(position);
                    String code = store.codes.get(position);
                    operation = CheatOperation.USER_UPDATE;
                    showEditDialog(position, title, code);
                    break;
                }
                case R.id.menu_cheat_clone: {
                    // The copy is appended at the end and, once stored, opened as an update, so
                    // saving changes the copy rather than adding a second one.
                    int top = listView.getCount();
                    String title = store.titles.get(position) + " - Copy";
                    String code = store.codes.get(position);
                    if (addCheat(top, title, code)) {
                        operation = CheatOperation.USER_UPDATE;
                        showEditDialog(top, title, code);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.cheat_save_failed, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.menu_cheat_delete: {
                    // The selected list was copied before mode.finish clears the choices, so
                    // pressing OK later still deletes the rows that were checked when the menu
                    // item was tapped.
                    AlertDialog.Builder builder = new AlertDialog.Builder(CheatActivity.this);
                    builder.setTitle(R.string.cheat_delete_title);
                    builder.setMessage(R.string.cheat_delete_message);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Delete from the end so earlier positions stay valid
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                store.delete(selected.get(i));
                            }
                            refreshList();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    dialog = builder.create();
                    dialog.show();
                    break;
                }
                default:
                    break;
            }
            // Selection mode ends right after any action, including delete, whose confirmation
            // dialog then runs on its own.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so that the next row tap opens a fresh selection mode.
            actionMode = null;
            listView.clearChoices();
            CheatAdapter adapter = ((CheatAdapter) listView.getAdapter());
            // Each item is removed and reinserted at the same index to reset its selected flag,
            // and a single notify then redraws every row without the highlight.
            for (int i = 0; i < adapter.getCount(); i++) {
                CheatItem item = adapter.getItem(i);
                adapter.remove(item);
                item.selected = false;
                adapter.insert(item, i);
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheat);
        actionMode = null;
        setupToolbar();
        settings = new AppSettings(this);
        hints = new ConsoleSettings(this);
        // The ROM path chooses which cheat set CheatManager reads. load must run before
        // refreshList, because the list is built from the store's loaded lists.
        String fileName = getIntent().getStringExtra("ROM_FILE_PATH");
        store = new CheatManager(this, fileName);
        store.load(true);
        refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_cheat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_cheat_add:
                operation = CheatOperation.USER_ADD;
                // listView.getCount() is the index just past the last row, so the new cheat is
                // appended. The null code leaves the code field empty so that its hint shows.
                showEditDialog(listView.getCount(), getString(com.clashOfSuper.heroesMarvelCap.R.string.cheat_new_name), null);
                break;
            case R.id.menu_cheat_info:
                showInfoDialog();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onPause() {
        // Ad views are paused before super.onPause and resumed after super.onResume, and each call
        // is skipped when its field is null.
        if (bannerAd != null) {
            bannerAd.pause();
        }
        if (adView != null) {
            adView.b();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
        if (adView != null) {
            adView.c();
        }
    }

    @Override
    public void onDestroy() {
        // A dialog still showing is dismissed before the activity is destroyed, so its window is
        // not left attached to a dead activity.
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (adView != null) {
            adView.d();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(com.clashOfSuper.heroesMarvelCap.R.string.title_activity_cheat);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void refreshList() {
        // Rebuilds every row from the store and installs a new adapter, so selection flags held
        // only in the old CheatItem objects are dropped. The store's codes and enabledFlags lists
        // must have at least as many entries as titles.
        List<CheatItem> items = new ArrayList<>();
        for (int i = 0; i < store.titles.size(); i++) {
            CheatItem item = new CheatItem();
            item.title = store.titles.get(i);
            item.code = store.codes.get(i);
            item.enabled = store.enabledFlags.get(i);
            items.add(item);
        }

        CheatAdapter adapter = new CheatAdapter(this, R.layout.activity_cheat_list_item, items);
        listView = (ListViewCompat) findViewById(R.id.cheat_list);
        if (listView != null) {
            listView.setFastScrollEnabled(true);
            listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
            listView.setItemsCanFocus(true);
            listView.setAdapter(adapter);
            // Multiple-choice mode makes each performItemClick flip that row's checked state,
            // which getCheckedPositions reads later.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    ListViewCompat listView = (ListViewCompat) parent;
                    CheatItem item = (CheatItem) listView.getItemAtPosition(position);
                    CheatAdapter adapter = ((CheatAdapter) listView.getAdapter());
                    // v is the view passed to performItemClick in getView, so its id tells whether
                    // the switch or the row body was tapped.
                    switch (v.getId()) {
                        case R.id.cheat_item_switch:
                            // Undo the row check performItemClick made: a toggle selects nothing.
                            listView.setItemChecked(position, !listView.isItemChecked(position));
                            // The new state is written to the store at once; removing and
                            // reinserting the item then redraws that single row.
                            item.enabled = !item.enabled;
                            setCheatEnabled(position, item.enabled);
                            adapter.remove(item);
                            adapter.insert(item, position);
                            adapter.notifyDataSetChanged();
                            break;
                        default:
                            // The first row tap opens selection mode, and later taps reuse the
                            // mode that is already open.
                            if (actionMode == null) {
                                actionMode = startSupportActionMode(actionModeCallback);
                            }
                            ArrayList<Integer> checked = getCheckedPositions(CheatActivity.this.listView);
                            adapter.remove(item);
                            // selected follows the check state that performItemClick just flipped,
                            // so tapping a checked row again clears its highlight.
                            item.selected = checked.contains(position);
                            adapter.insert(item, position);
                            adapter.notifyDataSetChanged();
                            int count = CheatActivity.this.listView.getCheckedItemCount();
                            // Shows checked rows over total rows, so 2 checked out of 5 reads
                            // "2/5". invalidate reruns onPrepareActionMode, which hides edit and
                            // clone once more than one row is checked.
                            actionMode.setTitle(count + "/" + CheatActivity.this.listView.getCount());
                            actionMode.invalidate();
                            break;
                    }
                }
            });
        }
    }

    public ArrayList<Integer> getCheckedPositions(ListViewCompat view) {
        // The array can keep false entries for rows that were checked and then unchecked, so only
        // true values are collected. Keys come out in ascending order, and a null array yields an
        // empty list.
        SparseBooleanArray checkedItems = view.getCheckedItemPositions();
        ArrayList<Integer> result = new ArrayList<>();
        if (checkedItems != null) {
            final int size = checkedItems.size();
            for (int i = 0; i < size; i++) {
                if (checkedItems.valueAt(i)) {
                    result.add(checkedItems.keyAt(i));
                }
            }
        }
        return result;
    }

    private Boolean addCheat(int position, String name, String code) {
        Boolean result = Boolean.FALSE;
        // Saves the cheat as enabled first and touches the adapter only if the save succeeds.
        // adapter.add always appends, so adapter and store stay aligned only when position equals
        // the current row count, which is what both callers pass.
        if (store.save(name, code, Boolean.TRUE, position, CheatOperation.USER_ADD)) {
            CheatAdapter adapter = ((CheatAdapter) listView.getAdapter());
            CheatItem item = new CheatItem();
            item.enabled = true;
            item.code = code;
            item.title = name;
            adapter.add(item);
            adapter.notifyDataSetChanged();
            result = Boolean.TRUE;
        }
        return result;
    }

    private Boolean updateCheat(int position, String name, String code) {
        // Keeps the stored enabled flag so that editing the name or code never flips the toggle; a
        // null flag is shown as enabled.
        Boolean enabled = store.enabledFlags.get(position);
        Boolean result = Boolean.FALSE;
        if (store.save(name, code, enabled, position, CheatOperation.USER_UPDATE)) {
            CheatAdapter adapter = ((CheatAdapter) listView.getAdapter());
            CheatItem item = adapter.getItem(position);
            adapter.remove(item);
            // A fresh item replaces the old one, so the row also loses any selection highlight.
            item = new CheatItem();
            item.enabled = !Boolean.FALSE.equals(enabled);
            item.code = code;
            item.title = name;
            adapter.insert(item, position);
            adapter.notifyDataSetChanged();
            result = Boolean.TRUE;
        }
        return result;
    }

    private void setCheatEnabled(int position, Boolean flag) {
        store.setEnabled(position, flag);
    }

    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CheatActivity.this);
        builder.setTitle(com.clashOfSuper.heroesMarvelCap.R.string.help);
        builder.setMessage(hints.getCheatHelp());
        builder.setPositiveButton(android.R.string.ok, null);
        dialog = builder.create();
        dialog.show();
    }

    private void showEditDialog(int position, String title, String text) {
        // Captured for the Save handler, which runs after this method has returned.
        final int pos = position;
        LinearLayout rowLayout = new LinearLayout(CheatActivity.this);
        rowLayout.setOrientation(LinearLayout.VERTICAL);
        final EditText nameInput = new EditText(CheatActivity.this);
        final EditText codeInput = new EditText(CheatActivity.this);
        TextView txtTitle = new TextView(CheatActivity.this);
        TextView txtCode = new TextView(CheatActivity.this);
        nameInput.setText(title);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // With a null code the field stays empty, so the hint set next is visible.
        if (text != null) {
            codeInput.setText(text);
        }
        codeInput.setHint(hints.getCheatHint());
        txtTitle.setText(R.string.cheat_label_name);
        txtCode.setText(R.string.cheat_label_code);
        rowLayout.addView(txtTitle);
        rowLayout.addView(nameInput);
        rowLayout.addView(txtCode);
        rowLayout.addView(codeInput);
        AlertDialog.Builder builder = new AlertDialog.Builder(CheatActivity.this);
        builder.setTitle(R.string.cheat_edit_title);
        builder.setView(rowLayout);
        // The neutral button keeps the default behavior of closing the edit dialog, so any typed
        // text is dropped before the help dialog replaces it in the dialog field.
        builder.setNeutralButton(com.clashOfSuper.heroesMarvelCap.R.string.help, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showInfoDialog();
            }
        });
        builder.setNegativeButton(R.string.cheat_dialog_cancel, null);
        builder.setPositiveButton(R.string.cheat_dialog_save, null);
        dialog = builder.create();
        // getButton returns the button only once the dialog has been shown, so show must come
        // before the Save handler is replaced below.
        dialog.show();
        // Replaces the default handler so the dialog stays open when saving fails
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString();
                String code = codeInput.getText().toString();
                Boolean success;
                // Any value other than USER_ADD, including the USER_UPDATE set by the clone flow,
                // updates the cheat at pos.
                if (operation == CheatOperation.USER_ADD) {
                    success = addCheat(pos, name, code);
                } else {
                    success = updateCheat(pos, name, code);
                }
                if (success) {
                    // Dismisses through the dialog field, which holds this edit dialog while it is
                    // open.
                    dialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), com.clashOfSuper.heroesMarvelCap.R.string.cheat_save_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
