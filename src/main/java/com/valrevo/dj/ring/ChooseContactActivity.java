/*
 * Lets the user pick a contact, stores the ringtone URI from the launching intent's data as that
 * contact's custom ringtone, then closes. The intent must carry data, or the tap fails.
 */
package com.valrevo.dj.ring;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.valrevo.dj.R;

/**
 * Lists the contacts; the one tapped gets the ringtone URI of the intent's data as its own.
 */
public class ChooseContactActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_contact_title);
		setContentView(R.layout.choose_contact);
		// _ID must be in the projection because the cursor adapter needs it, and it becomes the id
		// passed to onListItemClick. Rows come sorted by display name.
		Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null,
				Contacts.DISPLAY_NAME);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.contact_row, cursor,
				new String[] { Contacts.DISPLAY_NAME }, new int[] { R.id.row_display_name }, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// id is the contact's _ID, so a row with _ID 7 updates CONTENT_URI/7.
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		ContentValues values = new ContentValues();
		values.put(Contacts.CUSTOM_RINGTONE, getIntent().getData().toString());
		getContentResolver().update(uri, values, null, null);
		Toast.makeText(this, R.string.success_contact_ringtone, Toast.LENGTH_SHORT).show();
		finish();
	}
}
