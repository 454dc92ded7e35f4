// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks. It holds
// the contacts that the start or a test adds and answers the two queries that FaceMatchActivity makes: the
// contacts list and a contact's photo directory, contacts/<id>/photo.
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

public class PhoneContacts extends ContentProvider {

	/** One row a contact, its id one above its index: the photo's bytes (null for none), then has_phone_number. */
	private final List<Object[]> contacts = new ArrayList<Object[]>();

	public void add(byte[] photo, boolean hasPhoneNumber) {
		contacts.add(new Object[] {photo, hasPhoneNumber ? "1" : "0"});
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 3) {
			MatrixCursor photo = new MatrixCursor(new String[] {Contacts.Photo.PHOTO});
			photo.addRow(new Object[] {contacts.get(Integer.parseInt(path.get(1)) - 1)[0]});
			return photo;
		}
		MatrixCursor all = new MatrixCursor(new String[] {Contacts._ID, Contacts.PHOTO_ID, Contacts.HAS_PHONE_NUMBER});
		for (int i = 0; i < contacts.size(); i++) {
			Object[] contact = contacts.get(i);
			all.addRow(new Object[] {i + 1, contact[0] == null ? null : i + 1, contact[1]});
		}
		return all;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
