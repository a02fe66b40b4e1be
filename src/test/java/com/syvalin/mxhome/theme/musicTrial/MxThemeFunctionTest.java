/*
 * Drives the music theme under Robolectric through the same command2 entry the launcher uses, and
 * checks both the direct answers and the messages the theme pushes onto the launcher's callback
 * queue. start builds the launcher, fills the media store, sends INIT and drops INIT's messages.
 * send runs one command and then idles the main looper so posted work finishes, and sent drains
 * the queue. Playback time is moved with the looper clock through play. Private theme fields are
 * read by reflection.
 */
package com.syvalin.mxhome.theme.musicTrial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.provider.MediaStore.Audio.Media;

import com.syvalin.mxhome.LauncherActivity;
import com.syvalin.mxhome.MediaStoreProvider;
import com.syvalin.mxhome.webview.MxWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MxThemeFunctionTest {
	private static final String MORNING = "1|Morning|The Larks|11|200";
	private static final String NOON = "2|Noon|Sun Choir|12|180";
	private LauncherActivity launcher;

	/** The launcher with these tracks in the media store, after INIT; what INIT sent is dropped. */
	private void start(String... tracks) {
		// The launcher's onCreate registers the media provider, so tracks can only be added after
		// it, and they must be added before INIT, whose track query reads them.
		launcher = Robolectric.setupActivity(LauncherActivity.class);
		for (String track : tracks) {
			MediaStoreProvider.add(launcher, track);
		}
		send("Set MUSIC_PLAYER2 INIT");
		sent();
	}

	private Object send(String line) {
		Object result = launcher.send(line);
		// Runs whatever the command posted to the main thread, so its effects and messages are
		// visible to the next assertion.
		ShadowLooper.idleMainLooper();
		return result;
	}

	private String answer(String line) {
		// An answer is an array of the reply command, the variable name and the value; only the
		// value is returned.
		return ((String[]) send(line))[2];
	}

	/** The messages the theme sent through the launcher's callback since the last call. */
	private List<String> sent() {
		List<String> messages = new ArrayList<String>();
		for (String[] message; (message = launcher.messages.poll()) != null; ) {
			messages.add(String.join(" ", message));
		}
		return messages;
	}

	private MediaPlayer player() {
		return ReflectionHelpers.getField(launcher.theme, "mMediaPlayer");
	}

	private void play(int seconds) {
		// Advances the looper clock by whole seconds, which also moves the shadow player's
		// position, and runs whatever falls due.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	@Test
	public void initLoadsTheLibraryAndPreparesTheFirstTrack() {
		start(MORNING, NOON);
		// The reply fields are play status, title, artist, album id, album art Uri, index, count,
		// position and duration in seconds. Here that means stopped, at track 0 of 2, position 0,
		// 200 seconds long.
		assertEquals("0#Morning#The Larks#11#content://media/external/audio/albumart/11#0#2#0#200#",
				answer("GetVarEX MUSIC_PLAYER2 SONG_INFO info"));
		// INIT sets the volume to 50, turns the equalizer and bass boost on, and registers one
		// observer on the audio table.
		assertEquals("50", answer("Get VOLUME"));
		assertEquals("1", answer("Get EQ ACTIVE"));
		assertEquals("0#0#0#0#0#50#0", answer("GetVarEX EQ ALL_VALUE eq"));
		assertTrue(((BassBoost) ReflectionHelpers.getField(launcher.theme, "mBassBoost")).getEnabled());
		assertEquals(1, shadowOf(launcher.getContentResolver()).getContentObservers(Media.EXTERNAL_CONTENT_URI).size());
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		assertTrue(sent().contains("MUSIC_PLAYER2_SONG_INFO 1 Morning The Larks 11 content://media/external/audio/albumart/11 0 2 0 200"));
	}

	/** A session on which the phone offers no equalizer: making the effect fails. */
	@Implements(Equalizer.class)
	public static class ShadowUnsupportedEqualizer extends ShadowEqualizer {
		@Implementation
		protected void __constructor__(int priority, int audioSession) {
			throw new UnsupportedOperationException("Effect library not loaded");
		}
	}

	@Test
	@Config(shadows = ShadowUnsupportedEqualizer.class)
	public void withoutAnEqualizerInitStillStartsAndTheEqualizerHasNoBands() {
		start(MORNING);
		// With no bands, only the level range is left, reported as 0 and 0.
		assertEquals("0#0", answer("GetVarEX EQ EQ_INFO eq"));
		send("Set EQ ONE_VALUE 0 40");
		// With no bands, index 0 already falls past them and sets the volume, and index 1 sets
		// bass boost.
		send("Set EQ ONE_VALUE 1 70");
		send("Set EQ ACTIVE 1");
		assertEquals("40#70", answer("GetVarEX EQ ALL_VALUE eq"));
		assertEquals("0", answer("Get EQ ACTIVE"));
	}

	@Test
	public void songInfoHasNineFieldsAfterTheVariable() {
		start(MORNING, NOON);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 3");
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		// After next (index 1) and play, seven seconds of looper time give position 7 in the
		// reply.
		play(7);
		assertArrayEquals(new String[] { "setFlashVarEx", "info",
				"1#Noon#Sun Choir#12#content://media/external/audio/albumart/12#1#2#7#180#" },
				(String[]) send("GetVarEX MUSIC_PLAYER2 SONG_INFO info"));
	}

	@Test
	public void emptyLibrarySendsIndexAndCountOnly() {
		start();
		// With no tracks, the title-to-art fields, the position and the duration are empty, and
		// the index and count are both 0.
		assertEquals("0#####0#0###", answer("GetVarEX MUSIC_PLAYER2 SONG_INFO info"));
		// A seek with no tracks returns null, and play neither starts the player nor sends
		// anything.
		assertNull(send("Set MUSIC_PLAYER2 SEARCH 5"));
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		assertFalse(player().isPlaying());
		assertEquals(List.of(), sent());
	}

	@Test
	public void playbackPausesResumesSkipsAndStops() {
		start(MORNING, NOON);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		play(5);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 0");
		assertFalse(player().isPlaying());
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		assertTrue(player().isPlaying());
		// Resuming continues from the paused point: 5 seconds played give 5000 ms.
		assertEquals(5000, player().getCurrentPosition());
		sent();
		send("Set MUSIC_PLAYER2 PLAY_STATUS 3");
		// Next while playing moves to index 1 and starts it from 0, with status still 1.
		assertTrue(sent().contains("MUSIC_PLAYER2_SONG_INFO 1 Noon Sun Choir 12 content://media/external/audio/albumart/12 1 2 0 180"));
		play(3);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 4");
		assertFalse(player().isPlaying());
		assertTrue(sent().contains("MUSIC_PLAYER2_PLAYTIME 0"));
	}

	@Test
	public void previousFromTheFirstAndNextFromTheLastWrap() {
		start(MORNING, NOON);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 2");
		// Previous from index 0 wraps to the last track (index 1); the status is 0 because nothing
		// was playing.
		assertTrue(sent().contains("MUSIC_PLAYER2_SONG_INFO 0 Noon Sun Choir 12 content://media/external/audio/albumart/12 1 2 0 180"));
		send("Set MUSIC_PLAYER2 PLAY_STATUS 3");
		assertTrue(sent().contains("MUSIC_PLAYER2_SONG_INFO 0 Morning The Larks 11 content://media/external/audio/albumart/11 0 2 0 200"));
	}

	@Test
	public void seekMovesThePlayingTrackOrLoadsTheStoppedOnePaused() {
		start(MORNING);
		send("Set MUSIC_PLAYER2 SEARCH 30");
		assertFalse(player().isPlaying());
		// A seek while stopped loads the track paused at 30 seconds and reports that position.
		assertTrue(sent().contains("MUSIC_PLAYER2_PLAYTIME 30"));
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		send("Set MUSIC_PLAYER2 SEARCH 90");
		assertTrue(player().isPlaying());
		assertEquals(90000, player().getCurrentPosition());
	}

	@Test
	public void repeatOneLoopsTheTrackAndShuffleIsKept() {
		start(MORNING, NOON);
		send("Set MUSIC_PLAYER2 REPEAT 1");
		send("Set MUSIC_PLAYER2 SHUFFLE 1");
		assertEquals("1", answer("Get MUSIC_PLAYER2 REPEAT"));
		assertEquals("1", answer("Get MUSIC_PLAYER2 SHUFFLE"));
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		// 210 s runs past the 200 s Morning, and repeat one replays it even with shuffle on.
		play(210);
		assertTrue(player().isPlaying());
		assertTrue(answer("GetVarEX MUSIC_PLAYER2 SONG_INFO info").startsWith("1#Morning#"));
	}

	@Test
	public void endOfTheLastTrackFollowsTheRepeatMode() {
		start(MORNING, NOON);
		// Previous from track 0 wraps to Noon, the last track, so its 180 s end is also the end of
		// the list.
		send("Set MUSIC_PLAYER2 PLAY_STATUS 2");
		send("Set MUSIC_PLAYER2 REPEAT 2");
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		// 181 s passes Noon's end, and with repeat 2 playback carries on at track 0.
		play(181);
		assertTrue(player().isPlaying());
		assertTrue(answer("GetVarEX MUSIC_PLAYER2 SONG_INFO info").startsWith("1#Morning#"));
		send("Set MUSIC_PLAYER2 REPEAT 0");
		send("Set MUSIC_PLAYER2 PLAY_STATUS 2");
		sent();
		play(181);
		// With repeat 0, the end of the last track stops playback and moves to track 0, stopped.
		// The final message is PLAYSTATUS 2.
		assertFalse(player().isPlaying());
		List<String> sent = sent();
		assertTrue(sent.contains("MUSIC_PLAYER2_SONG_INFO 0 Morning The Larks 11 content://media/external/audio/albumart/11 0 2 0 200"));
		assertEquals("MUSIC_PLAYER2_PLAYSTATUS 2", sent.get(sent.size() - 1));
	}

	@Test
	public void shuffleStopsAtTheEndOfASingleTrack() {
		start(MORNING);
		send("Set MUSIC_PLAYER2 SHUFFLE 1");
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		play(201);
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());
	}

	@Test
	public void volumeIsSetOnThePlayer() {
		start(MORNING);
		send("Set VOLUME 30");
		assertEquals("30", answer("Get VOLUME"));
		ShadowMediaPlayer shadow = shadowOf(player());
		// The 0 to 100 volume is scaled to the player's 0 to 1 range: 30 gives 0.3.
		assertEquals(0.3f, shadow.getLeftVolume(), 0.001f);
	}

	@Test
	public void equalizerReportsBandsAndLevelsAndTurnsOff() {
		start(MORNING);
		// The answer lists five band centres, then the lowest and highest level.
		assertEquals("60#230#910#3k#14k#-15#15", answer("GetVarEX EQ EQ_INFO eq"));
		send("Set EQ ONE_VALUE 1 3");
		send("Set EQ ALL_VALUE 9#9#9#9#9#9#9");
		// Only ONE_VALUE changed anything: band 1 reads 3, and the Set of ALL_VALUE left every
		// value as it was, volume 50 included.
		assertEquals("0#3#0#0#0#50#0", answer("GetVarEX EQ ALL_VALUE eq"));
		send("Set EQ ACTIVE 0");
		assertEquals("0", answer("Get EQ ACTIVE"));
		assertFalse(((BassBoost) ReflectionHelpers.getField(launcher.theme, "mBassBoost")).getEnabled());
	}

	@Test
	public void oneValuePastTheBandsSetsVolumeThenBassBoost() {
		start(MORNING);
		// Indices 5 and 6 come after the five bands and set the volume and bass boost; the volume
		// also shows in Get VOLUME.
		send("Set EQ ONE_VALUE 5 40");
		send("Set EQ ONE_VALUE 6 70");
		assertEquals("0#0#0#0#0#40#70", answer("GetVarEX EQ ALL_VALUE eq"));
		assertEquals("40", answer("Get VOLUME"));
	}

	@Test
	public void pickedSongPlays() {
		start(MORNING, NOON);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		send("Set MUSIC_PLAYER2 LIST_OPEN");
		// Opening the list pauses playback and starts an audio picker.
		assertFalse(player().isPlaying());
		Intent picker = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("audio/*", picker.getType());
		shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 2)));
		assertTrue(player().isPlaying());
		assertTrue(answer("GetVarEX MUSIC_PLAYER2 SONG_INFO info").startsWith("1#Noon#"));
	}

	@Test
	public void cancelledPickerChangesNothingAndResumeRestartsPlayback() {
		start(MORNING, NOON);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		send("Set MUSIC_PLAYER2 LIST_OPEN");
		// Delivers a null result in the same two steps as LauncherActivity.onActivityResult: the
		// data first, then the request and result codes.
		launcher.theme.commandobject(1, new Object[] { null });
		assertEquals(0, send("Launcher onActivityResult 100 " + Activity.RESULT_CANCELED));
		send("Launcher onResume");
		assertTrue(player().isPlaying());
		assertTrue(answer("GetVarEX MUSIC_PLAYER2 SONG_INFO info").startsWith("1#Morning#"));
	}

	@Test
	public void positionIsSentEverySecondOnlyWhilePlayingShownAndResumed() throws Exception {
		start(MORNING);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		// Real time passes here rather than looper time. Since the looper clock has not moved, the
		// reported position stays 0.
		Thread.sleep(1500);
		assertTrue(sent().contains("MUSIC_PLAYER2_PLAYTIME 0"));
		send("Launcher onPause");
		// onPause together with a cover flag of 1 stops the position messages, and onResume alone
		// does not bring them back.
		send("Launcher Cover_Transition 1");
		sent();
		Thread.sleep(1500);
		send("Launcher onResume");
		assertEquals(List.of(), sent());
		send("Launcher Cover_Transition 0");
		// Clearing the cover restarts the updates, and the position is the first message sent.
		assertEquals("MUSIC_PLAYER2_PLAYTIME 0", sent().get(0));
	}

	@Test
	public void endedTrialShowsTheBuyDialogWhoseOkOpensTheHubPage() {
		start(MORNING);
		send("Launcher Cover_Transition 0");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog dialog = endTrialAndShowCover();
		assertEquals(launcher.getString(R.string.theme_msg_fullbuy), shadowOf(dialog).getMessage());
		// OK starts MxWebView with the hub URL and the MID built from resources, and sends
		// HARD_KEY_BACK 0; the negative button below sends only the latter.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent hub = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MxWebView.class.getName(), hub.getComponent().getClassName());
		assertEquals("http://theme-hub.example/app/Info.do?cmd=getUrl", hub.getStringExtra("URL"));
		assertEquals("mid=" + launcher.getString(R.string.key_theme_full_mid), hub.getStringExtra("MID"));
		assertEquals(List.of("HARD_KEY_BACK 0"), sent());
	}

	@Test
	public void leavingTheBuyDialogSendsBack() {
		start(MORNING);
		endTrialAndShowCover().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertEquals(List.of("HARD_KEY_BACK 0"), sent());
	}

	private AlertDialog endTrialAndShowCover() {
		File apk = new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
		long built = apk.lastModified();
		// Backdating the apk file's modification time by three days is what makes this cover
		// transition show the buy dialog.
		apk.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
		try {
			send("Launcher Cover_Transition 0");
		} finally {
			// Restored in finally so that later tests see the file's own time even if the command
			// throws.
			apk.setLastModified(built);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void focusLossPausesAndGainResumes() {
		start(MORNING);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		sent();
		AudioManager.OnAudioFocusChangeListener focus = focusListener();
		// A transient loss pauses playback and reports status 0; regaining focus resumes it and
		// reports 1.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player().isPlaying());
		assertTrue(sent().contains("MUSIC_PLAYER2_PLAYSTATUS 0"));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(player().isPlaying());
		assertTrue(sent().contains("MUSIC_PLAYER2_PLAYSTATUS 1"));
	}

	@Test
	public void focusGainKeepsAUserPause() {
		start(MORNING);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		send("Set MUSIC_PLAYER2 PLAY_STATUS 0");
		sent();
		// Regaining focus after a user pause neither resumes playback nor sends anything.
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(player().isPlaying());
		assertEquals(List.of(), sent());
	}

	private AudioManager.OnAudioFocusChangeListener focusListener() {
		return shadowOf(launcher.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
	}

	@Test
	public void newTrackInTheLibraryResendsTheCurrentSong() {
		start(MORNING, NOON);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 3");
		sent();
		// Id 0 sorts ahead of the other tracks, so the current Noon moves from index 1 to 2 and
		// the count rises from 2 to 3. The theme resends its info once, with status 0 because
		// nothing plays.
		MediaStoreProvider.add(launcher, "0|Dawn|The Owls|13|240");
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("MUSIC_PLAYER2_SONG_INFO 0 Noon Sun Choir 12 content://media/external/audio/albumart/12 2 3 0 180"), sent());
	}

	@Test
	public void libraryChangeWithTheSameCountSendsNothing() {
		start(MORNING);
		launcher.getContentResolver().notifyChange(Media.EXTERNAL_CONTENT_URI, null);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(), sent());
	}

	@Test
	public void themeChangeReleasesEverything() {
		start(MORNING);
		send("Set MUSIC_PLAYER2 PLAY_STATUS 1");
		MediaPlayer player = player();
		// THEME_CHANGE cancels the timer, releases the player, unregisters the observer and gives
		// up audio focus, each checked below.
		send("Launcher THEME_CHANGE");
		Timer timer = ReflectionHelpers.getField(launcher.theme, "timer");
		// Scheduling on a cancelled Timer throws IllegalStateException, which shows the theme
		// cancelled it.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertTrue(shadowOf(launcher.getContentResolver()).getContentObservers(Media.EXTERNAL_CONTENT_URI).isEmpty());
		assertEquals(focusListener(), shadowOf(launcher.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
	}
}
