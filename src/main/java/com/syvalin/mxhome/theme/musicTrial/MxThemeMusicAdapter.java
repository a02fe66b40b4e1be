/*
 * Reads the id, title, artist and album id of each row in the external media store's audio table
 * into parallel lists. This happens in the constructor and again on each getMusicInfo call, which
 * empties the lists first. Callers read the public lists by position, take their size from
 * getCount, and turn a picked content Uri back into a position with searchIndex.
 */
package com.syvalin.mxhome.theme.musicTrial;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * The track list of the media store: the lists are index-aligned, one entry a track.
 */
public class MxThemeMusicAdapter {
	private Context mContext;
	/**
	 * Ids are kept as decimal strings so that searchIndex can match a Uri's last path segment
	 * against them with indexOf.
	 */
	private ArrayList<String> mMusicIDList = new ArrayList<String>();
	public ArrayList<String> mMusicTitleList = new ArrayList<String>();
	public ArrayList<String> mSingerList = new ArrayList<String>();
	public ArrayList<String> mAlbumartIDList = new ArrayList<String>();

	public MxThemeMusicAdapter(Context context, Activity activity) {
		mContext = context;
		getMusicInfo();
	}

	public void getMusicInfo() {
		mMusicIDList.clear();
		mMusicTitleList.clear();
		mSingerList.clear();
		mAlbumartIDList.clear();
		String[] projection = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM_ID };
		// No selection or sort order is passed, so positions follow the order in which the
		// provider returns rows.
		Cursor cursor = mContext.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, null);
		// Without a cursor the lists stay empty after the clears above, so getCount gives 0.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			mMusicIDList.add(Long.toString(cursor.getLong(0)));
			mMusicTitleList.add(cursor.getString(1));
			mSingerList.add(cursor.getString(2));
			mAlbumartIDList.add(Long.toString(cursor.getLong(3)));
		}
		cursor.close();
	}

	public int getCount() {
		return mMusicIDList.size();
	}

	public long getMusicID(int position) {
		return Long.parseLong(mMusicIDList.get(position));
	}

	// The index of the track whose id ends the Uri, or the first track when none matches.
	public int searchIndex(Uri uri) {
		int index = -1;
		if (uri != null) {
			index = mMusicIDList.indexOf(uri.getLastPathSegment());
		}
		return index < 0 ? 0 : index;
	}
}
