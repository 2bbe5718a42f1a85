/*
 * Shows the unit settings screen from its layout under a toolbar used as the action bar, titled
 * from title_unit_settings with an up arrow. Tapping that arrow finishes the activity, and every
 * other menu item goes to the superclass.
 */
package com.cyderel.retrobox;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.clashOfSuper.heroesMarvelCap.R;

public class UnitPreferenceActivity extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unit_preference_activity);
		setupToolbar();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Up closes this screen rather than navigating to a declared parent activity.
		case android.R.id.home:
			this.finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.title_unit_settings);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

}
