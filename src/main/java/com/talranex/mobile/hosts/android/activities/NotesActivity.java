/*
 * Hosts one NoteFragment in a plain container and sends back and Up presses through it, so unsaved
 * notes are not dropped without warning. The fragment gets the launching intent's extras as its
 * arguments. The mNotesFragment field is used by both onBackPressed and onOptionsItemSelected, so
 * it is set on both the first-creation path and the recreation path.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.NoteFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

public class NotesActivity extends HTFragmentActivity {

	private static final String TAG = NotesActivity.class.getSimpleName();
	
	private NoteFragment mNotesFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.booking_note_add);
		setContentView(R.layout.fragment_container);
		
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Clearing the window background means only the layout's own background is drawn.
		getWindow().setBackgroundDrawable(null);
		
		// A fragment is added only on a fresh start. On recreation the fragment manager has
		// already restored it, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			mNotesFragment = new NoteFragment();
			mNotesFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mNotesFragment).commit();
		} else {
			// A recreated activity gets its fragment back from the fragment manager
			mNotesFragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
		TypefaceUtils.applyFonts(this,this.findViewById(android.R.id.content));
	}
	
	// Let the fragment decide first whether the back press is handled
	@Override
	public void onBackPressed() {
		// If allowsRefresh returns true, the press is consumed and the activity stays open. Only a
		// false result lets the default back handling run.
		if(!mNotesFragment.allowsRefresh()) {			
			super.onBackPressed();
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// If there are unsaved changes, Up asks the fragment to confirm the discard (passing
			// true) instead of closing at once.
			if(mNotesFragment.hasUnsavedChanges()) {
				mNotesFragment.confirmDiscard(true);
			} else {
				this.finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
