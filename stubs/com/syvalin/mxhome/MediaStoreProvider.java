/*
 * Stand-in for the phone's media store: a provider for authority "media" that keeps audio tracks
 * (id, title, artist, album id, duration), answers queries on the audio table, notifies observers
 * when a track is added, and gives the player each track's duration as Robolectric's MediaInfo.
 */
package com.syvalin.mxhome;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

public class MediaStoreProvider extends ContentProvider {
	private final List<ContentValues> tracks = new ArrayList<ContentValues>();

	/** Adds the track "ID|Title|Artist|AlbumID|Seconds", as the media scanner would. */
	public static Uri add(Context context, String track) {
		String[] fields = track.split("\\|");
		ContentValues values = new ContentValues();
		values.put(Media._ID, Long.parseLong(fields[0]));
		values.put(Media.TITLE, fields[1]);
		values.put(Media.ARTIST, fields[2]);
		values.put(Media.ALBUM_ID, Long.parseLong(fields[3]));
		values.put(Media.DURATION, Integer.parseInt(fields[4]) * 1000);
		return context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// This stub ignores the Uri, selection, arguments and sort order and returns every track,
		// unlike the media store, which filters and sorts by them.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues track : tracks) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = track.get(projection[i]);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		tracks.add(values);
		// Rows come in id order, as the store's table gives them.
		tracks.sort(Comparator.comparing(track -> track.getAsLong(Media._ID)));
		Uri track = ContentUris.withAppendedId(uri, values.getAsLong(Media._ID));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), track),
				new MediaInfo(values.getAsInteger(Media.DURATION), 0));
		getContext().getContentResolver().notifyChange(track, null);
		return track;
	}

	@Override
	public String getType(Uri uri) {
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
