/*
 * Runs a music player for a launcher theme, driven by string commands that command2 receives from
 * the host launcher. It answers either with a returned String[] reply or by pushing messages back
 * through a callback method loaded by reflection from the launcher's APK. The Set MUSIC_PLAYER2
 * INIT command has to come first: it builds the music list adapter, the player listeners, audio
 * focus handling, the equalizer and bass boost effects, the one-second progress timer and a
 * media-store observer, all of which later commands use. Playback state such as nowplay, ispause,
 * loopmode and shufflemode lives in fields shared across commands. Launcher lifecycle commands
 * gate progress pushes, resume playback after the file picker, release resources on theme change
 * and, once the trial period has passed, show a purchase dialog.
 */
package com.syvalin.mxhome.theme.musicTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.syvalin.mxhome.webview.MxWebView;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class MxThemeFunction {
	/**
	 * Extra arguments copied in by commandobject; the onActivityResult command reads the result
	 * Intent from index 0, so commandobject must run before it.
	 */
	private Object[] object;

	/**
	 * Request code passed to startActivityForResult by LIST_OPEN and matched again in
	 * onActivityResult.
	 */
	private final int GET_MUSIC = 100;
	/**
	 * Launcher handler and base context, kept so every sendValue call can pass them back to the
	 * launcher callback.
	 */
	private Object handlerobj;
	private Object initbasecontext;
	private Activity Launcheractivity;
	private Context mThemecontext = null;
	private boolean ispause = false;
	/**
	 * Index of the current track in the adapter's parallel title, singer and album-art lists.
	 */
	private int nowplay = 0;
	private ContentObserver audioobserver;
	/**
	 * 1 repeats one track through setLooping and onComp, 2 wraps to the first track at the end of
	 * the list, 0 stops at the end.
	 */
	private int loopmode = 0;
	private int shufflemode = 0;
	/**
	 * Volume in percent, applied to the player as volume / 100f, so 50 gives 0.5 on both channels.
	 */
	private int volume = 50;
	/**
	 * coveron and resumed must both be true for progress and song info to be pushed to the
	 * launcher.
	 */
	private boolean coveron = true;
	private boolean resumed = true;
	/**
	 * Set only when LIST_OPEN paused a playing track, so that onResume restarts it after the
	 * picker closes.
	 */
	private boolean Listopen = false;
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private Equalizer mEqualizer = null;
	private BassBoost mBassBoost = null;
	private MxThemeMusicAdapter mMusicAdapter;
	private static final Uri sArtworkUri = Uri
			.parse("content://media/external/audio/albumart");
	/**
	 * URI of the loaded track, used by the media-store observer to find the track's new index
	 * after the list changes.
	 */
	private Uri nowMusicuri = null;
	private AudioManager mAudioManager;
	/**
	 * Set when playback was paused by an audio focus loss, so that a later focus gain resumes it
	 * and a user pause is left alone.
	 */
	private boolean focusstop = false;
	private AlertDialog mAlertDialog;
	/**
	 * Equalizer band level limits in dB, reported by EQ_INFO.
	 */
	private short minEQLevel;
	private short maxEQLevel;

	public MxThemeFunction() {
	}

	/**
	 * Copies the first length entries of arg1 into object and returns 1; arg1 must hold at least
	 * length entries.
	 */
	public int commandobject(int length, Object[] arg1) {

		object = new Object[length];
		for (int j = 0; j < length; j++) {
			object[j] = arg1[j];
		}
		return 1;
	}

	Timer timer = new Timer();
	/**
	 * Runs every second once timerstart schedules it and pushes the play position while a track
	 * plays, the cover is shown and the launcher is resumed.
	 */
	TimerTask myTask = new TimerTask() {
		@Override
		public void run() {
			if (mMediaPlayer.isPlaying() && coveron && resumed) {
				notifyPerformUpdate();
			}
		}
	};

	/**
	 * Dispatches on arg1[0] (GetVarEX, Get, Set, Launcher), then on arg1[1] and arg1[2]. Query
	 * commands return a String[] whose first entry names the launcher setter; Set and Launcher
	 * commands change state and return null, except onActivityResult, which returns 0 when the
	 * result is not OK.
	 */
	@SuppressWarnings("static-access")
	public Object command2(Object curhandler, Object curbasecontext, int length, String[] arg1){
		Launcheractivity = (Activity) curbasecontext;
		Context mContext = (Context) curbasecontext;
		handlerobj = curhandler;

		if (arg1[0].equalsIgnoreCase("GetVarEX")) {
			if (arg1[1].equalsIgnoreCase("MUSIC_PLAYER2")) {
				if (arg1[2].equals("SONG_INFO")) {
					String[] splitString = new String[9];
					if (mMediaPlayer.isPlaying()) {
						splitString[0] = "1";
					} else {
						splitString[0] = "0";
					}

					// With an empty list only the flag, index and count are filled, because the
					// lists have no entry at nowplay to read.
					if (mMusicAdapter.getCount() == 0) {
						splitString[1] = "";
						splitString[2] = "";
						splitString[3] = "";
						splitString[4] = "";
						splitString[5] = Integer.toString(nowplay);
						splitString[6] = Integer.toString(mMusicAdapter
								.getCount());
						splitString[7] = "";
						splitString[8] = "";
					} else {
						splitString[1] = mMusicAdapter.mMusicTitleList
								.get(nowplay);
						splitString[2] = mMusicAdapter.mSingerList.get(nowplay);
						splitString[3] = mMusicAdapter.mAlbumartIDList
								.get(nowplay);
						splitString[4] = getArtworkUri(
								Integer.parseInt(splitString[3])).toString();
						splitString[5] = Integer.toString(nowplay);
						splitString[6] = Integer.toString(mMusicAdapter
								.getCount());
						splitString[7] = Integer.toString(mMediaPlayer
								.getCurrentPosition() / 1000);
						splitString[8] = Integer.toString(mMediaPlayer
								.getDuration() / 1000);
					}
					// The reply goes to the launcher variable named by arg1[3].
					String[] s1 = { "setFlashVarEx", arg1[3], "" };
					for (int i = 0; i < splitString.length; i++) {
						if (i == 0) {
							s1[2] = splitString[i] + "#";
						} else {
							s1[2] = s1[2] + splitString[i] + "#";
						}
					}
					return s1;
				}
			} else if (arg1[1].equals("EQ")) {
				if (arg1[2].equals("ALL_VALUE")) {
					// Band levels are in millibels, so dividing by 100 gives dB; e.g. five bands
					// at -300, 0, 0, 0, 300 give "-3#0#0#0#3", then the volume and bass strength
					// are appended.
					int numband = mEqualizer == null ? 0 : mEqualizer.getNumberOfBands();
					String[] s = new String[numband + 4];
					s[0] = "setFlashVarEx";
					s[1] = arg1[3];

					for (short i = 0; i < numband; i++) {
						if (i == 0)
							s[2] = Integer
									.toString(mEqualizer.getBandLevel(i) / 100);
						else
							s[2] = s[2]
									+ "#"
									+ Integer.toString(mEqualizer
											.getBandLevel(i) / 100);
					}
					if (numband == 0) {
						s[2] = Integer.toString(volume);
					} else {
						s[2] = s[2] + "#" + Integer.toString(volume);
					}
					// Bass boost strength runs from 0 to 1000, so dividing by 10 reports it in
					// percent, e.g. 500 becomes 50.
					s[2] = s[2] + "#"
							+ Integer.toString(mBassBoost.getRoundedStrength() / 10);
					return s;
				}
				else if (arg1[2].equals("EQ_INFO")) {
					int numband = mEqualizer == null ? 0 : mEqualizer.getNumberOfBands();
					String[] s = new String[4];
					s[0] = "setFlashVarEx";
					s[1] = arg1[3];
					for (short i = 0; i < numband; i++) {
						// Center frequencies come in milliHertz; dividing by 1000 gives Hz, and
						// values of 1000 Hz or more are shown in kHz, e.g. 14000000 mHz gives
						// "14k" and 60000 mHz gives "60".
						int freq = mEqualizer.getCenterFreq(i) / 1000;
						if (i == 0) {
							if (freq >= 1000) {
								s[2] = Integer.toString(freq / 1000) + "k";
							} else {
								s[2] = Integer.toString(freq);
							}
						} else {
							if (freq >= 1000) {
								s[2] = s[2] + "#"
										+ Integer.toString(freq / 1000) + "k";
							} else {
								s[2] = s[2] + "#" + Integer.toString(freq);
							}
						}
					}

					// The band level limits always follow the frequencies, e.g.
					// "60#230#910#3k#14k#-15#15".
					if (numband == 0) {
						s[2] = Integer.toString(minEQLevel);
						s[2] = s[2] + "#"
								+ Integer.toString(maxEQLevel);
					} else {
						s[2] = s[2] + "#"
								+ Integer.toString(minEQLevel);
						s[2] = s[2] + "#"
								+ Integer.toString(maxEQLevel);
					}
					return s;
				}
			}
		} else if (arg1[0].equalsIgnoreCase("Get")) {
			if (arg1[1].equalsIgnoreCase("MUSIC_PLAYER2")) {
				// Get replies always target the launcher variable returnValue.
				if (arg1[2].equals("REPEAT")) {
					String[] s = { "setFlashVar", "returnValue",
							Integer.toString(loopmode) };

					return s;
				} else if (arg1[2].equals("SHUFFLE")) {
					String[] s = { "setFlashVar", "returnValue",
							Integer.toString(shufflemode) };

					return s;
				}
			} else if (arg1[1].equalsIgnoreCase("VOLUME")) {
				String[] s = { "setFlashVar", "returnValue",
						Integer.toString(volume) };

				return s;
			}else if(arg1[1].equalsIgnoreCase("EQ")&&arg1[2].equalsIgnoreCase("ACTIVE")){
				String[] s = { "setFlashVar", "returnValue",
						"0"};
				if(mEqualizer != null && mEqualizer.getEnabled()){
					s[2]="1";
				}
				return s;
			}
		} else if (arg1[0].equalsIgnoreCase("Set")) {
			if (arg1[1].equalsIgnoreCase("MUSIC_PLAYER2")) {
				if (arg1[2].equals("INIT")) {
					initbasecontext = mContext;
					String mPackageName = "com.syvalin.mxhome.theme.musicTrial";
					try {
						// The theme's own package context, later used for string resources and the
						// APK path in the trial check.
						mThemecontext = mContext.createPackageContext(mPackageName, 0);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}

					// Must run before anything calls sendValue, because it resolves the launcher
					// callback that sendValue invokes.
					sendValueinit(handlerobj);
					mMusicAdapter = new MxThemeMusicAdapter(mContext, Launcheractivity);
					// playMusic(Uri) registers this same handler again each time it loads a track.
					mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							onComp();
						}
					});
					mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					// Built once and shared by play(), stopMusic() and the theme change command
					// for requesting and abandoning focus.
					if(mAudioFocusListener == null) {
						mAudioFocusListener = new OnAudioFocusChangeListener() {
							
							@Override
							public void onAudioFocusChange(int focusChange) {
								switch(focusChange) {
									case AudioManager.AUDIOFOCUS_GAIN:
											// Resumes only if a focus loss paused playback, as
											// recorded in focusstop.
											if(!mMediaPlayer.isPlaying() && focusstop == true) {
												play();
												sendstatus(1);
											}
									break;
					
									// Every loss, including one where the app could duck, pauses
									// playback and tells the launcher status 0.
									case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
									case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
									case AudioManager.AUDIOFOCUS_LOSS:
											if(mMediaPlayer.isPlaying()) {
												focusstop = true;
												ispause = true;
												mMediaPlayer.pause();
												sendstatus(0);
											}
									break;
								}
							}
						};
					}
					// Loads the first track (nowplay starts at 0) without starting it, so the
					// first play has a prepared source.
					setMusic();
					mMediaPlayer.setVolume(volume / 100f, volume / 100f);
					timerstart();
					int sessionId = mMediaPlayer.getAudioSessionId();
					try {
						// Priority 10 on the player's session; the call can throw on devices
						// without equalizer support, and then mEqualizer stays null.
						mEqualizer = new Equalizer(10, sessionId);
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}

					// Without an equalizer on this session it stays null and has no bands.
					if (mEqualizer != null) {
						// Limits come in millibels and are kept in dB; every band starts flat at 0
						// and the effect is enabled.
						minEQLevel = (short) (mEqualizer.getBandLevelRange()[0] / 100);
						maxEQLevel = (short) (mEqualizer.getBandLevelRange()[1] / 100);

						short bands = mEqualizer.getNumberOfBands();

						for (short i = 0; i < bands; i++) {
							mEqualizer.setBandLevel(i, (short) 0);
						}

						mEqualizer.setEnabled(true);
					}

					// Priority 20 on the same session, starting at strength 0 and enabled.
					mBassBoost = new BassBoost(20, sessionId);

					mBassBoost.setStrength((short) 0);
					mBassBoost.setEnabled(true);


					// The observer is built on the UI thread so that its Handler, and therefore
					// onChange, runs on the UI thread's looper.
					Launcheractivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							audioobserver = new ContentObserver(new Handler()) {
								@Override
								public void onChange(boolean selfChange) {
									super.onChange(selfChange);
									int count = mMusicAdapter.getCount();
									mMusicAdapter.getMusicInfo();
									// The list is reloaded on each change, but the index is
									// remapped and song info sent only when the track count
									// differs.
									if (count != mMusicAdapter.getCount()) {
										nowplay = mMusicAdapter.searchIndex(nowMusicuri);
										sendSongInfo();
									}
								}
							};
						}
					});
					
					Uri uriAudios = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					ContentResolver cr = mContext.getContentResolver();
					// true also reports changes to URIs below the external audio collection.
					cr.registerContentObserver(uriAudios, true, audioobserver);

					return null;
				} else if (arg1[2].equals("REPEAT")) {
					// Only mode 1 loops inside MediaPlayer; mode 2 is handled in onComp.
					loopmode = Integer.valueOf(arg1[3]);
					if (loopmode == 1) {
						mMediaPlayer.setLooping(true);
					} else {
						mMediaPlayer.setLooping(false);
					}
				} else if (arg1[2].equals("SHUFFLE")) {
					shufflemode = Integer.valueOf(arg1[3]);
				} else if (arg1[2].equals("PLAY_STATUS")) {
					if (mMediaPlayer == null) {
						mMediaPlayer = new MediaPlayer();
					}
					// Codes: 0 pause, 1 play or resume, 2 previous track, 3 next track, 4 stop.
					switch (Integer.valueOf(arg1[3])) {
					case 0:
						if (mMediaPlayer.isPlaying()) {
							ispause = true;
							mMediaPlayer.pause();
						}
						break;
					case 1:
						// Without a pause pending, playMusic reloads the track from the start;
						// after a pause, play() continues from the paused position.
						if (!ispause) {
							playMusic();
						} else {
							ispause = false;
							play();
						}
						break;
					case 2:
						// Previous wraps from the first track to the last, e.g. index 0 of 10
						// tracks goes to 9.
						if (nowplay == 0) {
							nowplay = mMusicAdapter.getCount() - 1;
						} else {
							nowplay--;
						}

						// A playing player starts the new track at once; otherwise the track is
						// only loaded and its info sent, so playback stays stopped.
						if (mMediaPlayer.isPlaying()) {
							playMusic();
						} else {
							setMusic();
							sendSongInfo();
						}
						break;
					case 3:
						// Picks a random index in [0, count); with more than one track, landing on
						// the current track triggers one more draw.
						if (shufflemode == 1) {
							int rnd = (int) (Math.random() * mMusicAdapter
									.getCount());
							if (mMusicAdapter.getCount() > 1) {
								if (rnd == nowplay) {
									rnd = (int) (Math.random() * mMusicAdapter
											.getCount());
								}
							}
							nowplay = rnd;
						} else {
							// Without shuffle, next wraps from the last track to index 0.
							if (mMusicAdapter.getCount() > nowplay + 1) {
								nowplay++;
							} else {
								nowplay = 0;
							}
						}

						if (mMediaPlayer.isPlaying()) {
							playMusic();
						} else {
							setMusic();
							sendSongInfo();
						}
						break;
					case 4:
						stopMusic();
						break;
					default:
						break;
					}
				} else if (arg1[2].equals("SEARCH")) {
					// The argument is a position in seconds and seekTo takes milliseconds, e.g. 45
					// becomes 45000.
					if (mMusicAdapter.getCount() == 0) {
						return null;
					} else if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.seekTo(Integer.valueOf(arg1[3]) * 1000);
					} else {
						// When not playing, the current track is loaded and started so it can
						// seek, then paused at the new position.
						Uri musicURI = Uri.withAppendedPath(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
										+ mMusicAdapter.getMusicID(nowplay));
						nowMusicuri = musicURI;
						playMusic(musicURI);
						mMediaPlayer.seekTo(Integer.valueOf(arg1[3]) * 1000);
						// ispause stays true, so a later PLAY_STATUS 1 resumes from this position
						// through play().
						ispause = true;
						mMediaPlayer.pause();
						notifyPerformUpdate();
					}
				} else if (arg1[2].equals("LIST_OPEN")) {
					// Playback is paused while the system picker is open; onResume restarts it
					// only if it was playing here.
					if (mMediaPlayer.isPlaying()) {
						ispause = true;
						mMediaPlayer.pause();
						Listopen = true;
					}
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("audio/*");
					Launcheractivity.startActivityForResult(intent, GET_MUSIC);
				}
			} else if (arg1[1].equals("VOLUME")) {
				// arg1[2] is the volume percent, stored for later Get VOLUME and ALL_VALUE
				// replies.
				volume = Integer.valueOf(arg1[2]);
				mMediaPlayer.setVolume(volume / 100f, volume / 100f);
			} else if (arg1[1].equals("EQ")) {
				if (arg1[2].equals("ACTIVE")) {
					// Only "0" and "1" change anything; bass boost and equalizer are switched
					// together.
					if (arg1[3].equals("0")) {
						mBassBoost.setEnabled(false);
						if (mEqualizer != null)
							mEqualizer.setEnabled(false);
					} else if (arg1[3].equals("1")) {
						mBassBoost.setEnabled(true);
						if (mEqualizer != null)
							mEqualizer.setEnabled(true);
					}
				} else if (arg1[2].equals("ALL_VALUE")) {
					// setting all values at once is ignored
				} else if (arg1[2].equals("ONE_VALUE")) {
					// index past the bands: volume, then bass boost
					short index = (short) Integer.parseInt(arg1[3]);
					short db = (short) Integer.parseInt(arg1[4]);
					short bands = mEqualizer == null ? 0 : mEqualizer.getNumberOfBands();
					// With five bands, indexes 0 to 4 set a band in millibels (dB times 100), 5
					// sets the volume percent and 6 sets bass strength, e.g. 50 becomes 500.
					if (index < bands) {
						mEqualizer.setBandLevel(index, (short) (db * 100));
					} else if (index == bands) {
						mMediaPlayer.setVolume(db / 100f, db / 100f);
						volume = db;
					} else if (index == bands + 1) {
						mBassBoost.setStrength((short) (db * 10));
					}
				}
			}
		} else if (arg1[0].equalsIgnoreCase("Launcher")) {
			if (arg1[1].equalsIgnoreCase("THEME_CHANGE")) {

				// On a theme change the player is released and set to null, so most later commands
				// would fail until a new instance is made. The timer is cancelled first, so its task
				// does not reach the released player.
				timer.cancel();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
				if (mEqualizer != null)
					mEqualizer.release();
				mBassBoost.release();
				if (audioobserver != null) {
					ContentResolver cr = mContext.getContentResolver();
					cr.unregisterContentObserver(audioobserver);
				}
				// Focus is given up so other players are no longer held back by this one.
				mAudioManager.abandonAudioFocus(mAudioFocusListener);
			}
			else if(arg1[1].equalsIgnoreCase("Cover_Transition")) {
				// 0 means the cover is shown again: it refreshes the play time at once and, two
				// days past the trial start, shows the purchase dialog.
				if(Integer.parseInt(arg1[2])==0){
					coveron = true;
					if(mMediaPlayer.isPlaying())
						notifyPerformUpdate();

					if(getCheckTrial(2)){
						buyDialogShow();
					}
				}
				else if(Integer.parseInt(arg1[2])==1){
					coveron = false;
				}
			}
			else if (arg1[1].equalsIgnoreCase("onPause"))
				resumed = false;
			else if (arg1[1].equalsIgnoreCase("onResume"))
			{
				resumed = true;
				// Restarts only the playback that LIST_OPEN paused, not a pause the user made.
				if (ispause && Listopen) {
					Listopen = false;
					play();
				}
			}
			else if (arg1[1].equalsIgnoreCase("onActivityResult")) {

				// Both codes arrive as strings from the launcher and are parsed here.
				int request = Integer.parseInt(arg1[2]);
				int result = Integer.parseInt(arg1[3]);

				if (result != Activity.RESULT_OK)
					return 0;

				// The result Intent must have been placed in object[0] by commandobject; the
				// picked URI is mapped to its list index and played.
				Intent intent = (Intent) object[0];
				switch (request) {
				case GET_MUSIC:
					Uri uri = intent.getData();
					nowplay = mMusicAdapter.searchIndex(uri);
					playMusic();

					break;
				}
			}
		}
		return null;
	}

	/**
	 * Sends the same nine song fields as the SONG_INFO query, but as separate array entries after
	 * the key MUSIC_PLAYER2_SONG_INFO, ten entries in all.
	 */
	public void sendSongInfo() {
		final int len = 10;
		String[] temp = new String[len];
		temp[0] = "MUSIC_PLAYER2_SONG_INFO";
		if (mMediaPlayer.isPlaying()) {
			temp[1] = "1";
		} else {
			temp[1] = "0";
		}
		if (mMusicAdapter.getCount() == 0) {
			temp[2] = "";
			temp[3] = "";
			temp[4] = "";
			temp[5] = "";
			temp[6] = Integer.toString(nowplay);
			temp[7] = Integer.toString(mMusicAdapter.getCount());
			temp[8] = "";
			temp[9] = "";
		} else {
			temp[2] = mMusicAdapter.mMusicTitleList.get(nowplay);
			temp[3] = mMusicAdapter.mSingerList.get(nowplay);
			temp[4] = mMusicAdapter.mAlbumartIDList.get(nowplay);
			temp[5] = getArtworkUri(Integer.parseInt(temp[4])).toString();
			temp[6] = Integer.toString(nowplay);
			temp[7] = Integer.toString(mMusicAdapter.getCount());
			temp[8] = Integer.toString(mMediaPlayer.getCurrentPosition() / 1000);
			temp[9] = Integer.toString(mMediaPlayer.getDuration() / 1000);
		}
		sendValue(len, temp);
	}

	/**
	 * Pushes a play state code; the code here sends 0 on focus loss, 1 on focus regain and 2 when
	 * the list ends without repeat.
	 */
	public void sendstatus(int value) {
		String[] temp = { "MUSIC_PLAYER2_PLAYSTATUS", Integer.toString(value) };
		sendValue(temp.length, temp);
	}

	/**
	 * Called when a track finishes; mode 1 replays the current track and shuffle picks a random
	 * track the same way as PLAY_STATUS 3.
	 */
	public void onComp() {
		if (loopmode == 1) {
			playMusic();
		} else {
			if (shufflemode == 0) {
				if (mMusicAdapter.getCount() > nowplay + 1) {
					nowplay++;
					playMusic();
				} else {
					// At the end of the list, mode 2 wraps to the first track, while mode 0 stops,
					// loads the first track unplayed and reports status 2.
					if (loopmode == 2) {
						nowplay = 0;
						playMusic();
					} else if (loopmode == 0) {
						nowplay = 0;
						stopMusic();
						setMusic();
						sendSongInfo();
						sendstatus(2);
					}
				}
			} else {
				int rnd = (int) (Math.random() * mMusicAdapter.getCount());
				// With one track or none, shuffle stops instead of drawing again.
				if (mMusicAdapter.getCount() <= 1) {
					stopMusic();
				} else {
					if (rnd == nowplay) {
						rnd = (int) (Math.random() * mMusicAdapter.getCount());

					}
					nowplay = rnd;
					playMusic();
				}
			}
		}
	}

	/**
	 * Sends the current position in whole seconds, e.g. 45300 ms gives "45".
	 */
	public void notifyPerformUpdate() {
		String[] message = { "MUSIC_PLAYER2_PLAYTIME",
				Integer.toString(mMediaPlayer.getCurrentPosition()/1000) };
		sendValue(message.length, message);

	}

	private OnAudioFocusChangeListener mAudioFocusListener;

	public void setMusic() {
		if (mMusicAdapter.getCount() >= 1) {
			Uri musicURI = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
							+ mMusicAdapter.getMusicID(nowplay));
			nowMusicuri = musicURI;
			try {
				mMediaPlayer.reset();
				// Uses the context saved at INIT, so INIT must have run before any track is
				// loaded.
				mMediaPlayer.setDataSource((Context) initbasecontext, musicURI);
				mMediaPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fires at once and then every 1000 ms; scheduling a task a second time throws
	 * IllegalStateException, which is caught here.
	 */
	public void timerstart() {
		try {
			timer.schedule(myTask, 0, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopMusic() {

		mMediaPlayer.stop();
		// Clearing ispause makes the next play command reload the track through playMusic, because
		// a stopped MediaPlayer has to be prepared again before it can start.
		ispause = false;
		String[] message = { "MUSIC_PLAYER2_PLAYTIME", "0" };
		sendValue(message.length, message);
		mAudioManager.abandonAudioFocus(mAudioFocusListener);
	}

	/**
	 * Starts the track at nowplay from the beginning and records its URI for the media-store
	 * observer.
	 */
	public void playMusic() {
		if (mMusicAdapter.getCount() >= 1) {
			Uri musicURI = null;
			try {
				musicURI = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
								+ mMusicAdapter.getMusicID(nowplay));
			} catch (Exception e) {
				// If looking up the ID at nowplay throws, playback falls back to the first track.
				nowplay = 0;
				musicURI = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
								+ mMusicAdapter.getMusicID(nowplay));
			}
			nowMusicuri = musicURI;
			playMusic(musicURI);
			// Song info is pushed only while the cover is shown and the launcher is resumed,
			// matching the timer's rule.
			if (coveron && resumed)
				sendSongInfo();
		}
	}

	/**
	 * Prepares synchronously on the calling thread, then starts playback; an IOException is
	 * swallowed, so no info or status is sent for it.
	 */
	public void playMusic(Uri musicURI) {
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource((Context) initbasecontext, musicURI);
			mMediaPlayer.prepare();
			play();
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					onComp();
				}
			});

		} catch (IOException e) {
		}
	}

	/**
	 * Clears focusstop so that a later focus gain only resumes playback paused by a focus loss.
	 */
	public void play() {
		focusstop = false;
		mMediaPlayer.start();
		// Requests full, lasting music focus each time playback starts; the listener from INIT
		// receives later focus changes.
		mAudioManager.requestAudioFocus(mAudioFocusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	public Uri getArtworkUri(int albumId) {
		return ContentUris.withAppendedId(sArtworkUri, albumId);
	}

	/**
	 * Copies the first length entries and passes them, with the saved handler and context, to the
	 * launcher callback; failures are printed, not thrown.
	 */
	private void sendValue(int length, String[] val) {

		String[] string = new String[length];
		for (int i = 0; i < length; i++) {
			string[i] = val[i];
		}
		try {
			callbackMethod.invoke(launcherFunction, handlerobj, initbasecontext, length, string);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Launcher callback target, its class and method, filled in once by sendValueinit.
	 */
	Object launcherFunction = null;
	Class<?> launcherFunctionClass = null;
	Method callbackMethod = null;
	String apkName = null;
	String launcherPackage = null;

	// Loads the launcher's callback class from its APK to send values back
	private void sendValueinit(Object hb) {
		launcherPackage = "com.syvalin.mxhome";
		try {
			apkName = Launcheractivity.getPackageManager().getApplicationInfo(
					launcherPackage, 0).sourceDir;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// The launcher APK is loaded with the system class loader as parent, so its class is
		// resolved from that APK alone.
		PathClassLoader myClassLoader = new PathClassLoader(apkName,
				ClassLoader.getSystemClassLoader());
		try {
			launcherFunctionClass = Class.forName(launcherPackage
					+ ".MxLauncherFunction", true, myClassLoader);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			// Needs a public no-argument constructor on the launcher class.
			launcherFunction = launcherFunctionClass.newInstance();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		}

		try {
			// The callback must take (Object, Object, int, String[]) to match the sendValue call.
			callbackMethod = launcherFunctionClass.getDeclaredMethod("callback",
					Object.class, Object.class, int.class, String[].class);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Milliseconds in one day.
	 */
	private static final long DAYTOMSEC = 86400000;

	// Trial expires the given number of days after the APK file was last modified
	private Boolean getCheckTrial(long _numOfDays) {
		ApplicationInfo appInfo = mThemecontext.getApplicationInfo();
		String appFile = appInfo.sourceDir;
		long today = System.currentTimeMillis();
		long installed = new File(appFile).lastModified();
		// The deadline is the APK file's modification time plus the given days, e.g. 2 days adds
		// 172800000 ms; the method returns true once the current time is past it.
		installed += DAYTOMSEC * _numOfDays;
		if(today > installed)	return true;
		else return false;
	}

	private void buyDialogShow() {
		// The dialog is built once on the UI thread and reused; a dialog already showing is not
		// shown again.
		if(mAlertDialog==null || !mAlertDialog.isShowing()) {
			Launcheractivity.runOnUiThread(new Runnable() {
				public void run() {
					if(mAlertDialog==null) {
						mAlertDialog = buyDialog();
					}
					mAlertDialog.show();
				}
			});
		}
	}

	/**
	 * Both buttons cancel the dialog, so the cancel listener runs after either one and sends the
	 * back-key message to the launcher.
	 */
	private AlertDialog buyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Launcheractivity);
		builder.setMessage(mThemecontext.getString(R.string.theme_msg_fullbuy))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							goHubWeb();
							dialog.cancel();
							}
					})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						coverpageout();
					}
					});
		return builder.create();
	}

	private void goHubWeb() {
		// The theme's ID comes from its string resources and is passed to the web view as a "mid="
		// extra.
		String MID = mThemecontext.getString(R.string.key_theme_full_mid);
		Intent i = new Intent(Launcheractivity,	MxWebView.class);
		i.putExtra("URL", "http://theme-hub.example/app/Info.do?cmd=getUrl");
		i.putExtra("MID", "mid=" + MID);
		Launcheractivity.startActivity(i);
	}

	/**
	 * Asks the launcher to act as if the back key were pressed.
	 */
	private void coverpageout() {
		String[] message = {"HARD_KEY_BACK", "0"};
		sendValue(message.length, message);
	}

}
