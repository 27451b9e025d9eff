/*
 * Stand-in for the wallet app's content provider of the authority ru.mw.geo (the wallet app is
 * another program): the tables geo_providers, geo_points and geo_preferences in an in-memory
 * SQLite database. Each call works on the table that the URI's last segment names.
 */
package ru.mw.geo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class GeoProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE geo_providers (_id INTEGER PRIMARY KEY, name TEXT, is_selected INTEGER)");
		mDb.execSQL("CREATE TABLE geo_points (_id INTEGER PRIMARY KEY, lat TEXT, lng TEXT, prv_id INTEGER,"
				+ " address TEXT, card INTEGER, cash INTEGER)");
		mDb.execSQL("CREATE TABLE geo_preferences (name TEXT PRIMARY KEY, value)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mDb.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * A row whose key is taken already is replaced.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDb.replace(uri.getLastPathSegment(), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(uri.getLastPathSegment(), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(uri.getLastPathSegment(), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
