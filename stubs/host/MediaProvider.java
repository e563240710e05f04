/*
 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks. It keeps
 * songs, playlists and playlist members in SQLite, filled through insert() as the device's media
 * scanner and a music app fill it, and answers the queries of the Music and Playlist tabs with the
 * projection, selection, arguments and sort order given. The host registers it; the app's manifest
 * does not.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps audio, playlists and playlist members in an in-memory SQLite database for three media
 * URIs; member queries read a view joining each member to its audio row, filtered by the URI's
 * playlist id.
 */
public class MediaProvider extends ContentProvider {
	private static final int MEDIA = 1;
	private static final int PLAYLISTS = 2;
	private static final int MEMBERS = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "*/audio/media", MEDIA);
		MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, duration INTEGER)");
				db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
				db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER)");
				db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id, m.audio_id AS audio_id,"
						+ " a._data AS _data, a._display_name AS _display_name, a.duration AS duration"
						+ " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (MATCHER.match(uri)) {
		case MEDIA:
			return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
		case PLAYLISTS:
			return db.query("playlists", projection, selection, selectionArgs, null, null, sortOrder);
		case MEMBERS:
			return db.query("members", projection, DatabaseUtils.concatenateWhere("playlist_id = ?", selection),
					DatabaseUtils.appendSelectionArgs(new String[] { playlistId(uri) },
							selectionArgs == null ? new String[0] : selectionArgs), null, null,
					sortOrder == null ? "_id" : sortOrder);
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		switch (MATCHER.match(uri)) {
		case MEDIA:
			id = db.insert("audio", null, values);
			break;
		case PLAYLISTS:
			id = db.insert("playlists", null, values);
			break;
		case MEMBERS:
			ContentValues member = new ContentValues(values);
			member.put("playlist_id", playlistId(uri));
			id = db.insert("playlist_members", null, member);
			break;
		default:
			return null;
		}
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	private static String playlistId(Uri uri) {
		return uri.getPathSegments().get(3);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Deletes nothing and returns 0 here, whereas the device's media provider removes the matching
	 * rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
