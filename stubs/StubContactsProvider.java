// A stand-in for Android's contacts provider (authority com.android.contacts), registered by runs
// and tests under Robolectric, where no contacts provider exists:
//   Robolectric.setupContentProvider(StubContactsProvider.class, "com.android.contacts")
// Rows are inserted by the run or test (any URI of the authority), one row per data item, with the
// columns contact_id, display_name, mimetype, data1 (number or SIP address) and data2 (phone type).
// It answers only what the app asks: Phone.CONTENT_URI and Data.CONTENT_URI queries with
// "col = ?" selections joined by AND, PhoneLookup.CONTENT_FILTER_URI/<number> (display_name), and
// delete of Contacts.CONTENT_URI/<id> (or Contacts.CONTENT_URI with "_id = ?").
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubContactsProvider extends ContentProvider {
	static final String[] COLUMNS = { "_id", "contact_id", "display_name", "mimetype", "data1", "data2" };

	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Map<String, String> row = new HashMap<String, String>();
		for (String col : COLUMNS) {
			row.put(col, values.getAsString(col));
		}
		row.put("_id", Long.toString(nextId));
		rows.add(row);
		// The row joins one flat table and a Data URI comes back for any URI given, whereas the
		// real provider keeps raw contacts apart from data rows.
		return ContentUris.withAppendedId(Data.CONTENT_URI, nextId++);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		Map<String, String> where = parse(selection, args);
		String lookup = null;
		if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
			where.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			// Digits must match exactly here, while the real PhoneLookup also matches differently
			// written forms of one number, such as one with a country code.
			lookup = digits(path.get(1));
		} else if (uri.getPath().equals(Phone.CONTENT_URI.getPath())) {
			where.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		} else if (!uri.getPath().equals(Data.CONTENT_URI.getPath())) {
			return null;
		}
		String[] cols = projection != null ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(cols);
		for (Map<String, String> row : rows) {
			if (matches(row, where) && (lookup == null || lookup.equals(digits(row.get("data1"))))) {
				Object[] values = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					values[i] = row.get(cols[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	/** Deletes the data rows of one contact; returns the number of contacts deleted (0 or 1). */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		List<String> path = uri.getPathSegments();
		if (path.isEmpty() || !path.get(0).equals("contacts")) {
			return 0;
		}
		String id = path.size() > 1 ? path.get(1) : parse(selection, args).get("_id");
		Set<String> gone = new HashSet<String>();
		for (Iterator<Map<String, String>> it = rows.iterator(); it.hasNext();) {
			Map<String, String> row = it.next();
			if (id != null && id.equals(row.get("contact_id"))) {
				gone.add(id);
				it.remove();
			}
		}
		return gone.size();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Nothing is updated here and 0 is returned, whereas the real provider changes the
		// matching rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** "a = ? AND b = ?" with its arguments, as column to value. */
	static Map<String, String> parse(String selection, String[] args) {
		Map<String, String> where = new HashMap<String, String>();
		if (selection == null || selection.trim().length() == 0) {
			return where;
		}
		String[] parts = selection.split("(?i)\\s+AND\\s+");
		for (int i = 0; i < parts.length; i++) {
			where.put(parts[i].split("=")[0].trim(), args[i]);
		}
		return where;
	}

	static boolean matches(Map<String, String> row, Map<String, String> where) {
		for (Map.Entry<String, String> w : where.entrySet()) {
			String value = row.get(w.getKey());
			if (value == null || !value.equals(w.getValue())) {
				return false;
			}
		}
		return true;
	}

	/** A number without its spaces, dashes, brackets and dots, so written forms match. */
	static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9+*#]", "");
	}
}
