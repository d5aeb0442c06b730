/*
 * Robolectric tests that launch JavaBase and check, through RenderWrapper's static calls, how
 * settings are read, defaulted and saved, and how keys, links, sound effects and music behave.
 * Each test builds fresh activities with launch(). setUp gives every MediaPlayer a playable length
 * and records each new player in players, so a test can reach the newest one. Settings outlive an
 * activity through SharedPreferences, so a later launch reads back what an earlier one saved.
 */
package jallavo.mootor.gmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JavaBaseTest {

    /**
     * Filled by the create listener in creation order. lastPlayer reads its tail, and tests clear
     * it to count only players made after that point.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Robolectric's MediaPlayer plays only media it has info for. Giving every source 1000 ms
        // and no preparation delay lets prepare and start succeed at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static ActivityController<JavaBase> launch() {
        // setup() runs create, start, resume and visible, so JavaBase has read its preferences and
        // set its content view before the test acts.
        return Robolectric.buildActivity(JavaBase.class).setup();
    }

    private static RenderWrapper renderer(JavaBase activity) {
        // JavaBase puts the TouchSurfaceView first in the content frame. The cast fails if
        // anything else comes first.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TouchSurfaceView) content.getChildAt(0))._renderer;
    }

    private static SharedPreferences prefs() {
        // This is the file JavaBase reads, so edits made here before a launch act as stored
        // settings.
        return RuntimeEnvironment.getApplication().getSharedPreferences(JavaBase.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Throws IndexOutOfBoundsException if no player was created since the last clear.
     */
    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    @Test
    public void launchReadsStoredSettingsOrDefaults() {
        // Maps keys to indices, as traced by the asserts: "musicvolume" is option 3, "l20" is
        // level index 19 because level keys count from one, and "k_jump" is button 4.
        prefs().edit().putInt("musicvolume", 20).putInt("l20", 3).putInt("k_jump", 5).commit();
        launch();
        assertEquals(20, RenderWrapper.getOption(3));
        assertEquals(3, RenderWrapper.getLevelData(19));
        assertEquals(5, RenderWrapper.getBtnData(4));

        // With preferences cleared, the default pad size in option 8 depends on screen size: 65 on
        // normal screens and 30 on large and xlarge.
        String[] screens = {"normal", "large", "xlarge"};
        int[] padSizes = {65, 30, 30};
        for (int i = 0; i < screens.length; i++) {
            prefs().edit().clear().commit();
            RuntimeEnvironment.setQualifiers("+" + screens[i]);
            launch();
            assertEquals(screens[i], padSizes[i], RenderWrapper.getOption(8));
        }
        // Defaults on an ordinary device: music volume 50, jump key 77 and shoot key 78.
        assertEquals(50, RenderWrapper.getOption(3));
        assertEquals(77, RenderWrapper.getBtnData(4));
        assertEquals(78, RenderWrapper.getBtnData(5));

        prefs().edit().clear().commit();
        // On a Sony Ericsson R800i the default jump and shoot keys become 23 and 99.
        ShadowBuild.setManufacturer("Sony Ericsson");
        ShadowBuild.setModel("R800i");
        launch();
        assertEquals(23, RenderWrapper.getBtnData(4));
        assertEquals(99, RenderWrapper.getBtnData(5));
    }

    @Test
    public void settingsAreSavedAndReadBackOnTheNextLaunch() {
        ActivityController<JavaBase> controller = launch();
        RenderWrapper.setOption(3, 20);
        RenderWrapper.setLevelData(19, 4);
        // Level index 20 is not kept: saving writes no "l21" key, and after a relaunch it reads
        // back as 0.
        RenderWrapper.setLevelData(20, 9);
        RenderWrapper.setBtnData(5, 11);
        RenderWrapper.saveOptions();
        assertEquals(20, prefs().getInt("musicvolume", 0));
        assertEquals(4, prefs().getInt("l20", 0));
        assertFalse(prefs().contains("l21"));
        assertEquals(11, prefs().getInt("k_shoot", 0));

        // Options changed after saveOptions still reach the file: pause wrote difficulty (option
        // 10) and stop wrote levelsunlocked (option 0).
        RenderWrapper.setOption(10, 2);
        controller.pause();
        assertEquals(2, prefs().getInt("difficulty", 0));
        RenderWrapper.setOption(0, 6);
        controller.stop();
        assertEquals(6, prefs().getInt("levelsunlocked", 0));

        launch();
        assertEquals(20, RenderWrapper.getOption(3));
        assertEquals(6, RenderWrapper.getOption(0));
        assertEquals(4, RenderWrapper.getLevelData(19));
        assertEquals(0, RenderWrapper.getLevelData(20));
        assertEquals(11, RenderWrapper.getBtnData(5));

        // Out-of-range indices are ignored on set and read as 0: option 11, level 100 and button
        // 6.
        RenderWrapper.setOption(11, 1);
        RenderWrapper.setLevelData(100, 1);
        RenderWrapper.setBtnData(6, 1);
        assertEquals(0, RenderWrapper.getOption(11));
        assertEquals(0, RenderWrapper.getLevelData(100));
        assertEquals(0, RenderWrapper.getBtnData(6));
    }

    @Test
    public void firstBackPressEndsTheGameOnTheNextFrame() {
        JavaBase activity = launch().get();
        RenderWrapper renderer = renderer(activity);
        // Called on the test thread with nulls, since the test has no GL context.
        renderer.onSurfaceCreated(null, null);
        RenderWrapper.playMusic(1, 1f);
        MediaPlayer song = lastPlayer();

        // Keys the game does not use return false, so Android can handle them.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A back press with repeat count 1 does not end the game on the next frame. The first
        // press, repeat 0, returns true, and then the next frame finishes the activity and
        // releases the song player, leaving it in END.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(back, 0, 1));
        renderer.onDrawFrame(null);
        assertFalse(activity.isFinishing());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        renderer.onDrawFrame(null);
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(song).getState());
    }

    @Test
    public void eachLinkOpensItsOwnAddress() {
        JavaBase activity = launch().get();
        // Each of the three links must start an ACTION_VIEW intent with a different data string.
        Set<String> addresses = new HashSet<>();
        for (int link = 0; link < 3; link++) {
            RenderWrapper.gotoLink(link);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            addresses.add(intent.getDataString());
        }
        assertEquals(3, addresses.size());
    }

    @Test
    public void soundEffectsPlayThroughSoundPoolOrAtMostFiveMediaPlayers() {
        launch();
        // The pool is a private static field, so it is read by reflection.
        SoundPool pool = ReflectionHelpers.getStaticField(RenderWrapper.class, "_soundsPool");
        RenderWrapper.playSound(1, 1f);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.shot1));

        // On SDK 13 with a samsung device, effects play through MediaPlayer objects. Sound 28
        // creates none, and six plays of sound 0 leave exactly five players running, all with
        // jump1.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        ShadowBuild.setManufacturer("samsung");
        launch();
        players.clear();
        RenderWrapper.playSound(28, 1f);
        assertTrue(players.isEmpty());
        for (int i = 0; i < 6; i++)
            RenderWrapper.playSound(0, 1f);
        int playing = 0;
        for (MediaPlayer player : players)
            if (player.isPlaying()) {
                assertEquals(R.raw.jump1, shadowOf(player).getSourceResId());
                playing++;
            }
        assertEquals(5, playing);
    }

    @Test
    public void musicLoopsPausesAndResumes() {
        ActivityController<JavaBase> controller = launch();
        // Music 2 is spaceground. It starts looping at the given volume, and setMusicVolume
        // changes the running player.
        RenderWrapper.playMusic(2, 0.5f);
        MediaPlayer song = lastPlayer();
        assertEquals(R.raw.spaceground, shadowOf(song).getSourceResId());
        assertTrue(song.isPlaying());
        assertTrue(song.isLooping());
        assertEquals(0.5f, shadowOf(song).getLeftVolume(), 0f);

        RenderWrapper.setMusicVolume(0.2f);
        assertEquals(0.2f, shadowOf(song).getLeftVolume(), 0f);
        // Stopping pauses the song. Regaining window focus restarts it, still at 0.2.
        controller.stop();
        assertFalse(song.isPlaying());
        controller.windowFocusChanged(true);
        assertTrue(song.isPlaying());
        assertEquals(0.2f, shadowOf(song).getLeftVolume(), 0f);

        players.clear();
        // Music 0 releases the current song and creates no new player.
        RenderWrapper.playMusic(0, 1f);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(song).getState());
        assertTrue(players.isEmpty());

        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // While other audio is active, playMusic creates a player but does not start it.
        shadowOf(audio).setIsMusicActive(true);
        launch();
        RenderWrapper.playMusic(1, 1f);
        assertFalse(lastPlayer().isPlaying());
    }

    @Test
    public void rendererFindsTheApkAndMarksTheXperiaPlay() {
        RenderWrapper plain = renderer(launch().get());
        // _xperiaPlay is set in onSurfaceCreated from the manufacturer and model.
        plain.onSurfaceCreated(null, null);
        assertFalse(plain._xperiaPlay);

        ShadowBuild.setManufacturer("Sony Ericsson");
        ShadowBuild.setModel("R800i");
        ActivityController<JavaBase> controller = launch();
        RenderWrapper renderer = renderer(controller.get());
        renderer.onSurfaceCreated(null, null);
        assertTrue(renderer._xperiaPlay);

        RenderWrapper.playMusic(1, 1f);
        // On that device, pausing the activity also stops the music.
        controller.pause();
        assertFalse(lastPlayer().isPlaying());
    }
}
