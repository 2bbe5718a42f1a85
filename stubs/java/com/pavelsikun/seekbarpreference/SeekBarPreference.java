// Stand-in for com.pavelsikun.seekbarpreference.SeekBarPreference of the MaterialSeekBarPreference
// library (not served): a Preference holding an int between android:min (default 0) and
// android:max (default 100), persisted with putInt. The summary shows the value; a click opens a
// dialog with a seek bar. a(int) is the library's obfuscated setter: it sets and persists the value.
package com.pavelsikun.seekbarpreference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.SeekBar;

@SuppressWarnings("deprecation")
public class SeekBarPreference extends Preference {

    private final int minValue;
    private final int maxValue;
    private int currentValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.max});
        maxValue = a.getInt(0, 100);
        a.recycle();
        a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.min});
        minValue = a.getInt(0, 0);
        a.recycle();
        currentValue = minValue;
    }

    public void a(int value) {
        currentValue = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            currentValue = getPersistedInt(currentValue);
        } else {
            a(defaultValue != null ? (Integer) defaultValue : minValue);
        }
    }

    @Override
    public CharSequence getSummary() {
        return String.valueOf(currentValue);
    }

    @Override
    protected void onClick() {
        final SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(seekBar)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int value = seekBar.getProgress() + minValue;
                        if (callChangeListener(value)) {
                            a(value);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
