/*
 * Manages saved profiles as a preference screen, and each resume rebuilds the rows from
 * PreferenceLoader, with one row per profile or an empty placeholder. A row tap sets the default
 * profile at once, while add, rename and delete each open a DialogCustom. On confirm, onPositive
 * loads the profile list afresh, applies the change, saves it and rebuilds the rows. Adding is
 * blocked while Engine reports it is working or the profile limit is reached, and leaving by back
 * starts Active's profile-change intent.
 */
package org.alvivel.detector;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.me.constant.Constant;
import org.me.options.widget.EmptyPreference;
import org.me.options.widget.ProfilePreference;
import org.me.preference.PreferenceLoader;
import org.me.preference.ProfileList;
import org.me.views.DialogCustom;

/**
 * Lists saved profiles. Tapping one makes it the default, and add, edit and delete go through
 * DialogCustom dialogs that report back to onPositive.
 */
public class Profile extends PreferenceActivity implements Constant, ProfilePreference.ProfilePreferenceInterface, DialogCustom.HazeCallback {

	/**
	 * Passed to DialogCustom and returned as id in onPositive, to tell which dialog was confirmed.
	 */
	private static final int DIALOG_ADD_ID = 1;
	private static final int DIALOG_EDIT_ID = 2;
	private static final int DIALOG_DEL_ID = 3;

	/**
	 * Category with key "list" from options_profile; loadProfiles refills it on every call.
	 */
	private PreferenceCategory mLista;

	/**
	 * Captured in onPrepareOptionsMenu so loadProfiles can refresh its enabled state; null until
	 * the menu is first prepared.
	 */
	private MenuItem mAddMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.options_profile);
		mLista = (PreferenceCategory) this.findPreference("list");
	}

	@Override
	public void onBackPressed() {
		// Starts the profile-change intent before the normal back handling finishes this screen.
		this.startActivity(Active.getProfileChangeIntent(this));
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The list is disabled while the engine works, and it is reloaded on each resume so
		// changes made elsewhere show.
		mLista.setEnabled(!Engine.isWorking());
		this.loadProfiles();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen other than by back finishes it without starting the profile-change
		// intent.
		if (!this.isFinishing()) {
			this.finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_profile, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		mAddMenu = menu.findItem(R.id.add_menu);
		mAddMenu.setEnabled(!PreferenceLoader.isSharedPreferenceLimit() && !Engine.isWorking());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.add_menu:
			// onPositive looks up R.id.edittext_copy only for adds, so this create layout must
			// hold that checkbox; the edit dialog uses edittext_input instead.
			View view = DialogCustom.getInflated(this, R.layout.edittext_input_create);
			EditText input = (EditText)view.findViewById(R.id.edittext_input);
			input.setHint(R.string.profile_input_message);
			DialogCustom alert = new DialogCustom(this, DIALOG_ADD_ID, R.string.profile_input_title, DialogCustom.DISABLED, view, this);
			alert.deploy(android.R.string.ok, android.R.string.cancel);

			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	private void loadProfiles() {

		if (mLista != null) {

			// The rows are rebuilt from scratch, so deleted profiles vanish; row order follows
			// HashMap iteration.
			mLista.removeAll();

			ProfileList profiles = PreferenceLoader.getSharedPreferencesProfiles(this);
			HashMap<String, String> list = profiles.getList();

			for (Map.Entry<String, String> entry : list.entrySet()) {
				ProfilePreference preference = new ProfilePreference(this,
						this);
				// The map value is shown as the name, and the key goes back to the edit and delete
				// callbacks as the profile's identifier.
				preference.setName(entry.getValue());
				preference.setValue(entry.getKey());
				// Every row receives the same current default key from the list.
				preference.setDefault(profiles.getDefault());

				mLista.addPreference(preference);
			}

			// A placeholder row stands in when there are no profiles.
			if (mLista.getPreferenceCount() == 0) {
				mLista.addPreference(new EmptyPreference(this));
			}

			// The add item is refreshed here because adds and deletes change whether the limit is
			// reached.
			if (mAddMenu != null) {
				mAddMenu.setEnabled(!profiles.isLimit() && !Engine
						.isWorking());
			}

		}

	}

	public void onClickPreference(String profile) {
		ProfileList profiles = PreferenceLoader.getSharedPreferencesProfiles(this);
		profiles.setDefault(profile);
		PreferenceLoader.setSharedPreferencesProfiles(this, profiles);
		// Rebuilding lets every row pick up the new default key.
		this.loadProfiles();
	}
	
	public void onEditPreference(String title, String value) {
		View view = DialogCustom.getInflated(this, R.layout.edittext_input);
		EditText input = (EditText)view.findViewById(R.id.edittext_input);
		input.setHint(R.string.profile_input_message);
		input.setText(title);
		DialogCustom alert = new DialogCustom(this, DIALOG_EDIT_ID, R.string.profile_input_title, DialogCustom.DISABLED, view, this);
		// The profile key rides on the dialog and is read back in onPositive as the profile to
		// rename.
		alert.setValue(value);
		alert.deploy(android.R.string.ok, android.R.string.cancel);
	}

	public void onDeletePreference(String value) {
		DialogCustom alert = new DialogCustom(this, DIALOG_DEL_ID, R.string.profile_delete_title, R.string.profile_delete_message, null, this);
		alert.setValue(value);
		alert.deploy(android.R.string.ok, android.R.string.cancel);
	}
	
	public void onPositive(DialogCustom alert, int id) {

		// The list is loaded at confirm time and saved at the end in every branch, even when
		// nothing changed.
		ProfileList profiles = PreferenceLoader.getSharedPreferencesProfiles(this);
		
		switch (id) {
		case DIALOG_ADD_ID:
		case DIALOG_EDIT_ID:
			
			EditText input = (EditText)alert.getView().findViewById(R.id.edittext_input);
			
			// An empty name skips the add or edit without a toast, but the list is still saved and
			// reloaded.
			if (input.getText().length() > 0) {
				switch (id) {
				case DIALOG_ADD_ID:
					CheckBox check = (CheckBox)alert.getView().findViewById(R.id.edittext_copy);
					if (profiles.addProfile(this, input.getText().toString(), check.isChecked())) {
						Toast.makeText(this.getApplicationContext(), R.string.add_profile_ok, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this.getApplicationContext(), R.string.add_profile_er, Toast.LENGTH_SHORT).show();
					}
					break;
				case DIALOG_EDIT_ID:
					if (profiles.editProfile(this, (String)alert.getValue(), input.getText().toString())) {
						Toast.makeText(this.getApplicationContext(), R.string.edit_profile_ok, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this.getApplicationContext(), R.string.edit_profile_er, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
			
			break;
		case DIALOG_DEL_ID:
			// The result of the delete isn't checked, and no toast is shown.
			profiles.remProfile(this, (String)alert.getValue());
			break;
		}

		PreferenceLoader.setSharedPreferencesProfiles(this, profiles);
		this.loadProfiles();
	} 
	
	public void onNegative(int id) {
	} 
}
