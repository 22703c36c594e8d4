/*
 * Drives the video player the way a user reaches it. start writes empty files into the app's
 * private folder and opens the main list. play taps the named rows, answers the pose dialog and
 * builds the player from the intent the list started. The touch helpers synthesize finger events
 * on a view and then let the main looper run, and drag waits 400 ms after lifting so the next
 * gesture is not joined into a double tap. Assertions read time and speed from every core of the
 * player's multi-core, so the one-file and compare-mode runs share the same checks.
 */
package kr.velrovio.iclooplayer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.tools.BKBigFileAdaptor2;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;

/** The player opened from the file list: controls, bookmarks, colour panel, touch. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The touch listeners time double taps with System.currentTimeMillis; instrumented, it is Robolectric's clock.
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "kr.velrovio.tools.OnBKTouchListener")
public class PlayerTest extends AppTestBase {

    MainActivity start(String... files) throws Exception {
        // Each name becomes a zero-length file, and all of them exist before the main activity
        // starts.
        for (String n : files) new FileOutputStream(path(n)).close();
        return startMain();
    }

    static String path(String name) {
        // Resolves a name under the app's private path, the folder start writes to; the core file
        // names are compared against this exact string.
        return new File(BKTools.getPrivatePath(RuntimeEnvironment.getApplication()), name).getPath();
    }

    /** Taps the files in the list (compare mode for two), answers the pose dialog, opens the player. */
    static BKVideoActivity play(MainActivity main, int answer, String... names) {
        ViewGroup list = main.findViewById(R.id.listview);
        // With two or more names, compare mode is switched on first so that both taps build one
        // selection before the pose dialog appears.
        if (names.length > 1) click(content(main), R.id.btnCompare);
        // Every row whose text contains the name is tapped, so a name that is a substring of
        // another file's name would tap both rows.
        for (String n : names)
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).contains(n)) tap(list.getChildAt(i));
        // answer is a button id in the pose dialog, for example R.id.btnNo to skip detection or
        // R.id.btnOK to run it before playing.
        tap(latestDialog().findViewById(answer));
        // A one-element array lets the polling lambda hand back the intent it found.
        Intent[] started = new Intent[1];
        // With btnOK the player intent is only sent after the detection job, so this polls instead
        // of reading once.
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        // setup runs the player through create, start and resume, using the intent exactly as the
        // list sent it.
        return Robolectric.buildActivity(BKVideoActivity.class, started[0]).setup().get();
    }

    static void tap(View v) {
        v.performClick();
        idle();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due in that
     * span; timers in the player depend on this.
     */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action, float... xy) {
        // xy holds x,y pairs, one per pointer, so four floats make a two-finger event; pointer i
        // gets id i.
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pp[i].toolType = TOOL_TYPE_FINGER;
            pc[i] = new PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, device 0, edge flags 0, the touchscreen source and flags 0.
        MotionEvent e = obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.dispatchTouchEvent(e);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        e.recycle();
        idle();
    }

    /** Down at the first point, a move to each next one, up; then waits past the double-tap time. */
    static void drag(View v, float... xy) {
        touch(v, ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) touch(v, ACTION_MOVE, xy[i], xy[i + 1]);
        // The up repeats the last point, so a call with one point is a plain tap: down and up at
        // the same place.
        touch(v, ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        // Waiting 400 ms past the up keeps the next down from counting as the second tap of a
        // double tap.
        later(400);
    }

    static void assertTimes(BKVideoActivity p, long t, float speed) {
        // Each non-null core must sit exactly at t and speed; in compare mode this also proves the
        // two files stay in step.
        for (BKCore c : p.mMultiCore.mBKCore) if (c != null) {
            assertEquals(c.strFilename, t, c.getCurrentTime());
            assertEquals(speed, c.getPlaySpeed(), 0);
        }
    }

    /** Playing, at t or later, every core at one time. */
    static void playing(BKVideoActivity p, long t) {
        // Playing means the shared time has reached at least t and every core runs at speed 1 at
        // that same time.
        assertTrue(p.mMultiCore.getCurrentTime() >= t);
        assertTimes(p, p.mMultiCore.getCurrentTime(), 1);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void controlsPlayPauseSeekStepRecOnOneAndTwoFiles() throws Exception {
        MainActivity main = start("one.mp4", "a.mp4", "b.mp4");
        // The loop runs once with a single file and once with a compare pair, both opened from the
        // same main activity.
        for (String[] files : new String[][]{{"one.mp4"}, {"a.mp4", "b.mp4"}}) {
            BKVideoActivity p = play(main, R.id.btnNo, files);
            View root = content(p), video = p.findViewById(R.id.layVideoRoot);
            assertEquals(files.length == 2, p.mMultiCore.isMultiCore());
            for (int i = 0; i < files.length; i++) assertEquals(path(files[i]), p.mMultiCore.mBKCore[i].strFilename);

            long t = p.mMultiCore.getCurrentTime();
            // Playback starts by itself, so after 1000 ms of looper time the position must have
            // advanced by at least that much.
            later(1000);
            playing(p, t + 1000);
            // While playing, the button reads "pause"; one click pauses and turns the label to
            // "play".
            click(root, R.id.btnPlay);
            assertEquals(p.getString(R.string.player_play), text(root, R.id.btnPlay));
            t = p.mMultiCore.getCurrentTime();
            later(500);
            assertTimes(p, t, 0);
            click(root, R.id.btnPlay);
            assertEquals(p.getString(R.string.player_pause), text(root, R.id.btnPlay));
            later(200);
            playing(p, t + 200);
            // Paused again so the drags below step frames instead of fighting playback.
            click(root, R.id.btnPlay);
            t = p.mMultiCore.getCurrentTime();

            // seek: a drag to the right, one frame (1/30 s) per 4 dp past the start threshold
            drag(video, 100, 400, 130, 400, 210, 400);
            // The drag is taken at x=130 and ends at x=210, 80 px later. At 8 px per frame (4 dp
            // at xhdpi) that is 10 frames, and 10 × 33.3 ms gives 333.
            assertTimes(p, t + 333, 0);
            // step back one frame
            drag(video, 300, 400, 270, 400, 262, 400);
            // Here the drag is taken at 270 and ends 8 px to the left, one frame back: 333 - 33 =
            // 300.
            assertTimes(p, t + 300, 0);
            // The play-time label follows a frame step immediately.
            assertEquals(BKTools.getStringFromTime(t + 300, true), text(root, R.id.txtPlayTime));

            click(root, R.id.btnRec);
            assertTrue(p.mMultiCore.isREC());
            assertEquals(p.getString(R.string.player_rec_stop), text(root, R.id.btnRec));
            // The recording goes into the private folder with a REC_ prefix; the message shows the
            // actual name if the check fails.
            assertTrue(p.mMultiCore.strRecFilename, p.mMultiCore.strRecFilename.startsWith(path("REC_")));
            click(root, R.id.btnRec);
            assertFalse(p.mMultiCore.isREC());
            assertEquals(p.getString(R.string.player_rec), text(root, R.id.btnRec));
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) latestDialog();
    }

    static void answer(String text, int button) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        tap(dialog().getButton(button));
        later(100);
    }

    @Test
    public void bookmarksAddEditSeekDeleteAndPoseMarkHidden() throws Exception {
        // btnOK runs the pose job before the player opens, so this file carries a pose mark from
        // the start.
        BKVideoActivity p = play(start("mark.mp4"), R.id.btnOK, "mark.mp4");  // the pose job leaves a pose mark
        View root = content(p);
        assertTrue(BKFileFinderAdaptor.isPoseSetted(path("mark.mp4")));
        View marks = root.findViewById(R.id.btnShowBookmark);
        int[] at = new int[2];
        marks.getLocationInWindow(at);
        // The marks button must lie wholly within the configured 360 dp width, measured in window
        // coordinates.
        assertTrue("Marks button inside the 360 dp window", at[0] >= 0 && at[0] + marks.getWidth() <= root.getWidth());
        click(root, R.id.btnShowBookmark);
        assertEquals(View.VISIBLE, p.mBookmarkView.getVisibility());
        ListView list = p.findViewById(R.id.bmlistview);
        // The list is empty although the pose mark exists, so the pose mark is not listed.
        assertEquals(0, list.getCount());

        // Two seconds of playback ensure the mark is not taken at time zero.
        later(2000);
        BKCore core = p.mMultiCore.mBKCore[0];
        click(root, R.id.btnBookmarkAdd);
        // Adding a mark pauses playback first, so the time read next is the time the mark
        // receives.
        assertEquals(0, core.getPlaySpeed(), 0);
        long t = core.getCurrentTime();
        // The negative button discards the new mark.
        answer("top", BUTTON_NEGATIVE);
        assertEquals(0, list.getCount());
        click(root, R.id.btnBookmarkAdd);
        answer("top", BUTTON_POSITIVE);
        assertEquals(1, list.getCount());
        // A row shows a two-digit index, the description and the mark time formatted by
        // getStringFromTime.
        assertTrue(texts(list.getChildAt(0)).contains("01\ntop\n" + BKTools.getStringFromTime(t, true)));

        click(root, R.id.btnBookmarkAdd);
        // A second mark at the same time is refused with an error dialog, and the count stays 1.
        assertEquals(p.getString(R.string.error_same_bookmarktime), shadowOf(dialog()).getMessage());
        tap(dialog().getButton(BUTTON_POSITIVE));
        assertEquals(1, list.getCount());

        // a long press edits the description
        View r0 = list.getChildAt(0);
        // The point is 20 px into the first row, at its vertical middle, in list coordinates.
        float x = r0.getX() + 20, y = r0.getY() + r0.getHeight() / 2f;
        touch(list, ACTION_DOWN, x, y);
        // Holding past the long-press timeout turns the down into a long press on that row.
        later(ViewConfiguration.getLongPressTimeout() + 200);
        touch(list, ACTION_UP, x, y);
        // The edit dialog is prefilled with the current description.
        assertEquals("top", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        answer("finish", BUTTON_POSITIVE);
        assertTrue(texts(list.getChildAt(0)).contains("finish"));
        // Editing a mark leaves the playback position where it was.
        assertEquals(t, core.getCurrentTime());

        // a tap seeks to it
        click(root, R.id.btnPlay);
        later(1000);
        assertTrue(core.getCurrentTime() >= t + 1000);
        // A row click seeks back to the mark's time even while playing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(t, core.getCurrentTime());

        tap(list.getChildAt(0).findViewById(R.id.bookmark_delete));
        tap(dialog().getButton(BUTTON_NEGATIVE));
        assertEquals(1, list.getCount());
        tap(list.getChildAt(0).findViewById(R.id.bookmark_delete));
        tap(dialog().getButton(BUTTON_POSITIVE));
        assertEquals(0, list.getCount());
        // Deleting user marks leaves the pose mark on the file.
        assertTrue(BKFileFinderAdaptor.isPoseSetted(path("mark.mp4")));

        // a thumbnail shows in its own row, past the hidden pose mark and a deleted mark
        long key = BKBigFileAdaptor2.getRecKey(BKBillingActivity.getDB(), path("mark.mp4"));
        p.mBookmarkView.addBookmark(key, t + 100, "plain", null);
        p.mBookmarkView.addBookmark(key, t + 200, "thumb", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        // The thumbnail reaches its ImageView later, so this polls for it.
        waitFor(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.videoImage)).getDrawable() != null);
        // Row 0 is "plain", so neither the hidden pose mark nor the deleted mark takes a row.
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.videoImage)).getDrawable());
    }

    static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, LEFT = KeyEvent.KEYCODE_DPAD_LEFT;

    static int pixel(BKVideoActivity p) {
        // Draws the surface into a bitmap and returns its centre pixel, where colour settings show
        // up.
        View s = p.mVSurface;
        Bitmap b = Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888);
        s.draw(new Canvas(b));
        return b.getPixel(s.getWidth() / 2, s.getHeight() / 2);
    }

    /** Moves colour bar i one key step (5 of 100), as the user does. */
    static void bar(BKVideoActivity p, int i, int key) {
        // Relies on the five bar ids being consecutive from sbColorAll. The key goes to the seek
        // bar itself, which moves by its own key step.
        p.mColorView.findViewById(R.id.sbColorAll + i).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        idle();
    }

    static void assertColor(BKVideoActivity p, float... v) {
        for (int i = 0; i < 5; i++) {
            assertEquals("bar " + i, v[i], p.mColorView.getColor()[i], 0.001f);
            // A bar's progress is its value times 100 rounded, for example 0.55 → 55.
            assertEquals(Math.round(v[i] * 100), ((SeekBar) p.mColorView.findViewById(R.id.sbColorAll + i)).getProgress());
        }
    }

    @Test
    public void colourBarsResetApplyCancel() throws Exception {
        BKVideoActivity p = play(start("color.mp4"), R.id.btnNo, "color.mp4");
        View root = content(p);
        click(root, R.id.btnShowColor);
        assertEquals(View.VISIBLE, p.mColorView.getVisibility());
        // This is the centre pixel with every bar at its default of 0.5.
        int plain = pixel(p);

        bar(p, 0, RIGHT);
        assertEquals("55", text(p.mColorView, R.id.tvColorAll));
        // Bar 0 moves from 50 to 55, and the blue channel (the low byte of the ARGB int) of the
        // centre pixel rises.
        assertTrue((pixel(p) & 0xFF) > (plain & 0xFF));
        bar(p, 4, RIGHT);
        assertColor(p, .55f, .5f, .5f, .5f, .55f);
        // Colour reset restores bars 0 to 3 and leaves bar 4 at 0.55; filter reset then restores
        // bar 4.
        click(root, R.id.btnColorReset);
        assertColor(p, .5f, .5f, .5f, .5f, .55f);
        click(root, R.id.btnFilterReset);
        assertColor(p, .5f, .5f, .5f, .5f, .5f);
        assertEquals(plain, pixel(p));

        bar(p, 1, RIGHT);
        int applied = pixel(p);
        assertNotEquals(plain, applied);
        click(root, R.id.btnColorApply);
        // After Apply the panel is gone within 1000 ms and keeps the applied values.
        later(1000);
        assertEquals(View.GONE, p.mColorView.getVisibility());
        assertColor(p, .5f, .55f, .5f, .5f, .5f);

        click(root, R.id.btnShowColor);
        bar(p, 1, RIGHT);
        bar(p, 0, LEFT);
        // Bar 1 goes from 0.55 to 0.6 and bar 0 from 0.5 to 0.45, neither applied yet.
        assertColor(p, .45f, .6f, .5f, .5f, .5f);
        // Cancel returns to the last applied values, and the picture returns to the applied pixel.
        click(root, R.id.btnColorCancel);
        assertColor(p, .5f, .55f, .5f, .5f, .5f);
        assertEquals(applied, pixel(p));
    }

    static float[] measure(BKVideoActivity p) {
        float[] out = new float[4];
        // Maps the whole view rectangle into the drawn picture's rectangle; the asserts use the
        // out array as left, top, width, height.
        p.mVSurface.drawmeasure(new float[]{0, 0, p.mVSurface.getWidth(), p.mVSurface.getHeight()}, out);
        return out;
    }

    static float bright(BKVideoActivity p) {
        // This is the window's screen brightness, as a fraction from 0 to 1.
        return p.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void touchOnVideoAndDrawingLayer() throws Exception {
        BKVideoActivity p = play(start("touch.mp4"), R.id.btnNo, "touch.mp4");
        View v = p.findViewById(R.id.layVideoRoot);
        BKCore core = p.mMultiCore.mBKCore[0];
        float w = v.getWidth(), h = v.getHeight();

        // A single-point drag is a tap, and a tap on the video while playing pauses it.
        drag(v, w / 2, h / 2);                                  // a tap pauses
        assertEquals(0, core.getPlaySpeed(), 0);
        long t = core.getCurrentTime();
        // a step needs 4 dp (8 px) more than where the drag was first taken
        drag(v, 100, 400, 130, 400, 133, 400, 136, 400);
        assertEquals(t, core.getCurrentTime());
        // At 139 the drag is 9 px past 130, so playback moves one frame, 33 ms.
        drag(v, 100, 400, 130, 400, 133, 400, 136, 400, 139, 400);
        assertEquals(t + 33, core.getCurrentTime());

        // left half: brightness (from the pref, 50 unset), kept in the pref for the next player
        drag(v, 100, 100, 100, 120, 100, 120 + h * 0.6f);
        assertEquals(0.01f, bright(p), 0.001f);
        // Taken at 580, the drag goes up h/5, adding 0.20, so one view height spans the whole
        // range: 0.01 + 0.20 = 0.21.
        drag(v, 100, 600, 100, 580, 100, 580 - h / 5);
        assertEquals(0.21f, bright(p), 0.001f);
        // The pref stores brightness as a percent, and a new player built from the same intent
        // starts with it.
        assertEquals(21, MainActivity.getPref(BKBillingActivity.BKPREF_BRIGHTNESS, 0));
        assertEquals(0.21f, bright(Robolectric.buildActivity(BKVideoActivity.class, p.getIntent()).setup().get()), 0.001f);

        // right half: music volume, one step per 20 dp
        AudioManager am = p.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The drag is taken at 580 and moves 100 px up to 480. At 40 px (20 dp) per step that is 2
        // steps, so 7 → 9.
        drag(v, 600, 600, 600, 580, 600, 560, 600, 530, 600, 480);
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Taken at 320, the drag moves 50 px down to 370, one step, so 9 → 8.
        drag(v, 600, 300, 600, 320, 600, 370);
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // pinch: zoom by the change of the finger distance (the first move only records it)
        float fit = measure(p)[2];
        touch(v, ACTION_DOWN, 300, 450);
        // 0x100 puts pointer index 1 into the action's pointer-index bits, so this is the second
        // finger going down.
        touch(v, ACTION_POINTER_DOWN | 0x100, 300, 450, 400, 450);
        // The first move only records the finger distance, 420 - 280 = 140.
        touch(v, ACTION_MOVE, 280, 450, 420, 450);
        // The distance is now 450 - 250 = 200, so the zoom factor is 200 / 140.
        touch(v, ACTION_MOVE, 250, 450, 450, 450);
        touch(v, ACTION_POINTER_UP | 0x100, 250, 450, 450, 450);
        touch(v, ACTION_UP, 250, 450);
        later(400);
        float[] zoomed = measure(p);
        assertEquals(fit * 200 / 140, zoomed[2], 1);
        // zoomed, a drag pans (no step), not up or down while the picture is lower than the view
        drag(v, 360, 450, 380, 450, 420, 470);
        float[] moved = measure(p);
        assertEquals(zoomed[0] + 40, moved[0], 0.5f);
        assertEquals(zoomed[1], moved[1], 0.5f);
        assertEquals(t + 33, core.getCurrentTime());
        assertEquals(0, core.getPlaySpeed(), 0);

        // double tap: the first tap plays, the second pauses again and resets zoom and pan
        touch(v, ACTION_DOWN, 200, 200);
        touch(v, ACTION_UP, 200, 200);
        assertEquals(1, core.getPlaySpeed(), 0);
        drag(v, 200, 200);
        assertEquals(0, core.getPlaySpeed(), 0);
        // After the reset the picture spans the full width at a 16:9 height, centred vertically.
        assertArrayEquals(new float[]{0, (h - fit * 9 / 16) / 2, fit, fit * 9 / 16}, measure(p), 0.5f);

        // drawing layer: the new rectangle is selected; a drag on it moves it, not the video
        click(content(p), R.id.btnShowDraw);
        click(content(p), R.id.btnDrawRectangle);
        tap(p.mDrawLayerView.findViewById(R.id.btnViewFold));
        // The rectangle tool is chosen and the panel folded, and the wait lets the new object
        // settle as the selection.
        later(1000);
        BKBaseDrawView.BKObjectItem rect = p.mDrawLayerView.getSelectedObject();
        // The start point is copied because the drag moves the rectangle's point objects in place.
        PointF p0 = new PointF(rect.arrPoints.get(0).x, rect.arrPoints.get(0).y);
        // The drag starts at the view centre, where the new rectangle is expected to lie, and
        // moves 50 px right and 30 px down.
        drag(v, w / 2, h / 2, w / 2 + 50, h / 2 + 30);
        assertEquals(p0.x + 50, rect.arrPoints.get(0).x, 0.01f);
        assertEquals(p0.y + 30, rect.arrPoints.get(0).y, 0.01f);
        // a tap beside it deselects (the layer takes that tap); the next tap reaches the video
        drag(v, 40, 40);
        assertNull(p.mDrawLayerView.getSelectedObject());
        assertEquals(0, core.getPlaySpeed(), 0);
        drag(v, 40, 40);
        assertEquals(1, core.getPlaySpeed(), 0);
    }
}
