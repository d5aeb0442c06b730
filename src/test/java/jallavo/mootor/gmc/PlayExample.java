package jallavo.mootor.gmc;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the game once and plays it through: Robolectric hosts JavaBase, the calls below stand for
 * the GL thread, the native engine and the user, and the engine stand-in prints what it receives.
 * Start it with: mvn -q test -Dtest=PlayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {

    @Test
    public void play() {
        ShadowLog.stream = System.out;
        // Robolectric's MediaPlayer plays only media it knows of: every sound here lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        ActivityController<JavaBase> controller = Robolectric.buildActivity(JavaBase.class).setup();
        controller.windowFocusChanged(true);
        JavaBase activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        TouchSurfaceView view = (TouchSurfaceView) content.getChildAt(0);

        // The renderer is driven as the GL thread would drive it: created, sized to 800 by 480,
        // then three frames.
        view._renderer.onSurfaceCreated(null, null);
        view._renderer.onSurfaceChanged(null, 800, 480);
        for (int i = 0; i < 3; i++)
            view._renderer.onDrawFrame(null);

        System.out.println("music volume: " + RenderWrapper.getOption(3));
        RenderWrapper.setOption(3, 80);
        // The space key pressed below is now the jump button.
        RenderWrapper.setBtnData(4, KeyEvent.KEYCODE_SPACE);
        // Level index 0 is saved under "l1".
        RenderWrapper.setLevelData(0, 3);
        RenderWrapper.saveOptions();
        SharedPreferences saved = activity.getSharedPreferences(JavaBase.PREFS_NAME, 0);
        System.out.println("saved: music volume " + saved.getInt("musicvolume", -1) + ", jump key "
                + saved.getInt("k_jump", -1) + ", level 1 " + saved.getInt("l1", -1));
        RenderWrapper.playSound(0, 1f);
        RenderWrapper.playSound(1, 1f);
        RenderWrapper.playMusic(1, 0.5f);
        RenderWrapper.setMusicVolume(0.8f);
        RenderWrapper.gotoLink(1);
        System.out.println("link: " + shadowOf(activity).getNextStartedActivity());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        // Pointer index 1 goes into the action bits, so the down and up below belong to the second
        // finger only.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 600, 300));
        // A move reports both fingers.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 210, 580, 290));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 120, 210, 580, 290));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 120, 210));
        // Only the press: its release would finish the activity through Android's own back handling.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // The back press above ends the game on this frame, so this should print true.
        view._renderer.onDrawFrame(null);
        System.out.println("activity finishing: " + activity.isFinishing());
    }

    /** A touch of as many fingers as x, y pairs are given, with pointer ids 0, 1, ... */
    private static MotionEvent touch(int action, float... xy) {
        // An odd trailing value is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = xy[2 * i];
            places[i].y = xy[2 * i + 1];
        }
        // Precision is 1 for x and y, and every other field is 0.
        return MotionEvent.obtain(0, 0, action, count, ids, places, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
