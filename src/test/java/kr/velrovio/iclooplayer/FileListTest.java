/*
 * Exercises the file list and the per-file edit page against files placed in the app's private
 * folder and in public DCIM. video() creates empty files and registers fake metadata for them in
 * Robolectric's metadata retriever. list() lays the window out so the RecyclerView binds its rows,
 * and names(), tile() and open() read and act on those rows. Edits on the page are committed when
 * Back is pressed. The tests then check the files on disk, the list and the app's database through
 * row(), and most of them first wait until the card tile is listed.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKTools;

/** The file list (BKFileListFragment, BKBigFileAdaptor2) and the file page (BKBigfileEditFragment). */
public class FileListTest extends AppTestBase {
    MainActivity main;
    /**
     * The private folder that the app lists, taken from the same BKTools call the app uses.
     */
    final File priv = new File(BKTools.getPrivatePath(RuntimeEnvironment.getApplication()));
    final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    /** An empty file that the media framework reads as a 5 s 320x240 video with a frame at its middle. */
    static File video(File dir, String name, long age) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        new FileOutputStream(f).close();
        // The age in ms backdates the modification time, and the list puts newer files first:
        // putt.mov (30 s old) comes before swing1.mp4 (60 s old), and chip.mp4 (age 0) lands right
        // after the two fixed tiles.
        f.setLastModified(System.currentTimeMillis() - age);
        String p = f.getAbsolutePath();
        // Metadata is keyed by absolute path; the 5000 ms duration is what the list and the page
        // show as "00:05".
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // The frame time is in microseconds: 2,500,000 µs is 2.5 s, the middle of the 5 s
        // duration.
        ShadowMediaMetadataRetriever.addFrame(p, 2500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        return f;
    }

    RecyclerView list() {
        View root = content(main);
        // The exact 720x1280 layout makes the RecyclerView bind its rows; names() depends on every
        // row being bound, because findViewHolderForAdapterPosition gives no holder for a row that
        // was not laid out.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return main.findViewById(R.id.listview);
    }

    List<String> names() {
        RecyclerView rcv = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rcv.getAdapter().getItemCount(); i++)
            out.add(((TextView) rcv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtBigfileName)).getText().toString());
        return out;
    }

    View tile(String name) {
        // names() lays the list out again before the row's position is looked up.
        return list().findViewHolderForAdapterPosition(names().indexOf(name)).itemView;
    }

    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    View open(String name) {
        // The long press must be handled (it returns true) and switch the container to the edit
        // page.
        assertTrue(tile(name).performLongClick());
        idle();
        assertTrue(shown() instanceof BKBigfileEditFragment);
        return shown().getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void type(View v, int id, String s) {
        ((TextView) v.findViewById(id)).setText(s);
    }

    static String row(String sql, String... args) {
        Cursor c = BKBillingActivity.getDB().rawQuery(sql, args);
        // Returns the first column of the first row, or null when the query matches nothing; the
        // cursor is closed before returning.
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    void startWithCard() {
        main = startMain();
        waitFor(() -> names().contains("Swing clinic"));   // CheckRegAsyncTask's message 100 reloads with the card
    }

    @Test
    public void listShowsVideosOfBothFoldersReloadsAndOpensPages() throws Exception {
        video(priv, "swing1.mp4", 60000);
        video(dcim, "putt.mov", 30000);
        // A non-video file and a folder named like a video must both stay out of the list.
        new FileOutputStream(new File(priv, "notes.txt")).close();
        new File(priv, "folder.mp4").mkdirs();
        startWithCard();
        // The card comes first, then the New recording tile, then videos from both folders, newest
        // first.
        assertEquals(Arrays.asList("Swing clinic", "New recording", "putt.mov", "swing1.mp4"), names());
        // Two columns by default in portrait.
        assertEquals(2, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        assertEquals("00:05", text(tile("swing1.mp4"), R.id.txtBigfileDuration));

        video(dcim, "chip.mp4", 0);
        // Sending 199 to the activity's handler and idling is expected to rebuild the list, which
        // now includes chip.mp4.
        main.mHandler.sendEmptyMessage(199);
        idle();
        assertEquals("chip.mp4", names().get(2));

        // The New recording tile does not handle long presses, so it has no edit page.
        assertFalse(tile("New recording").performLongClick());
        View page = open("putt.mov");
        // The page shows the name without its extension.
        assertEquals("putt", text(page, R.id.txtFilename));
        click(page, R.id.btnBack);
        // Back returns to the same list fragment instance.
        assertSame(main.mFileListFrag, shown());

        tile("New recording").performClick();
        idle();
        assertTrue(shown() instanceof BKRecordCamFragment);
    }

    @Test
    public void listModeByPref() {
        // commit() writes synchronously before the activity starts, so the start reads list option
        // 1, a single column.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(BKBillingActivity.BKPREF_VIEW_OPTION, 1).commit();
        main = startMain();
        assertEquals(1, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
    }

    @Test
    public void gridTurnsFourWideInLandscapeWithoutRestart() {
        main = startMain();
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange() hands the change to the running activity; the assertSame below
        // requires the activity to handle it without being recreated.
        mainController.configurationChange();
        idle();
        assertSame(main, mainController.get());
        assertEquals(4, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());

        // the system may still restart it (e.g. after process death): the list comes back
        mainController.recreate();
        // recreate() replaces the activity, and the new one must show its list fragment again.
        main = mainController.get();
        assertSame(main.mFileListFrag, shown());
    }

    @Test
    public void pageRenamesKeepsTagsAndPlays() throws Exception {
        File f = video(priv, "swing1.mp4", 0);
        startWithCard();
        View page = open("swing1.mp4");
        assertEquals("00:05", text(page, R.id.videoDuration));
        assertEquals(View.GONE, page.findViewById(R.id.btnShare).getVisibility());
        type(page, R.id.txtFilename, "drive");
        type(page, R.id.txtTag1, "driver");
        type(page, R.id.txtTag2, "iron");
        // Name and tags are saved only on Back: the file is renamed on disk and its database row
        // follows the new path.
        click(page, R.id.btnBack);

        File renamed = new File(priv, "drive.mp4");
        assertTrue(renamed.exists());
        assertFalse(f.exists());
        // The tags are stored as one string in the row keyed by the renamed file's absolute path.
        assertEquals("#driver#iron##", row("select tags from TB_FILE_INFO where filename=?", renamed.getAbsolutePath()));
        assertTrue(names().contains("drive.mp4"));
        assertFalse(names().contains("swing1.mp4"));

        page = open("drive.mp4");
        assertEquals("drive", text(page, R.id.txtFilename));
        assertEquals("driver", text(page, R.id.txtTag1));
        assertEquals("iron", text(page, R.id.txtTag2));
        click(page, R.id.btnPlayBack);
        // The clock is advanced 250 ms before the started intent is read, because the play start
        // does not happen at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(BKVideoActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the file's absolute path in the "file1" extra.
        assertEquals(renamed.getAbsolutePath(), play.getStringExtra("file1"));
        click(page, R.id.btnBack);
        // Both tags are in TB_TAGLIST once the page is left.
        assertEquals("2", row("select count(*) from TB_TAGLIST where tag in ('driver', 'iron')"));

        page = open("drive.mp4");
        type(page, R.id.txtFilename, "Drive 9\"");
        click(page, R.id.btnBack);
        // The typed name is stored in lower case with the quote kept, the tags follow to the new
        // row, and the page shows the name back unchanged.
        File quoted = new File(priv, "drive 9\".mp4");
        assertTrue(quoted.exists());
        assertEquals("#driver#iron##", row("select tags from TB_FILE_INFO where filename=?", quoted.getAbsolutePath()));
        assertEquals("drive 9\"", text(open("drive 9\".mp4"), R.id.txtFilename));
    }

    @Test
    public void pageOfVideoWithoutFrameOpensAtOnce() throws Exception {
        File f = new File(priv, "bare.mp4");
        new FileOutputStream(f).close();
        // Only a duration is registered and no frame, so the page has no thumbnail to wait for.
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        main = startMain();
        long start = System.nanoTime();
        View page = open("bare.mp4");
        assertEquals("00:05", text(page, R.id.videoDuration));
        // 1000_000_000 ns is 1 s.
        assertTrue("no thumbnail: it must not wait on the main thread", System.nanoTime() - start < 1000_000_000L);
    }

    @Test
    public void pageSharesDcimFileDeletesOnConfirmAndRefusesTakenName() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());   // DCIM lies in it, as on a device
        File putt = video(dcim, "putt.mov", 0);
        File swing1 = video(priv, "swing1.mp4", 0);
        File swing2 = video(priv, "swing2.mp4", 0);
        startWithCard();

        View page = open("swing1.mp4");
        type(page, R.id.txtFilename, "swing2");
        click(page, R.id.btnBack);
        // Renaming to a name that is already taken leaves both files, and the original row, in
        // place.
        assertTrue(swing1.exists() && swing2.exists());
        assertNotNull(row("select rec_key from TB_FILE_INFO where filename=?", swing1.getAbsolutePath()));

        page = open("putt.mov");
        // Share is shown for the DCIM file; pageRenamesKeepsTagsAndPlays checks that it is hidden
        // for a private one.
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnShare).getVisibility());
        click(page, R.id.btnShare);
        // The share is wrapped in a chooser whose inner intent carries a content URI from the
        // app's file provider, not a file path.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("kr.velrovio.iclooplayer.fileprovider", uri.getAuthority());

        // Delete asks first, and the negative button must keep the file.
        click(page, R.id.btnDelete);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(putt.exists());
        click(page, R.id.btnDelete);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the file and its database row are gone and the page has returned to
        // the list.
        assertFalse(putt.exists());
        assertNull(row("select rec_key from TB_FILE_INFO where filename=?", putt.getAbsolutePath()));
        assertSame(main.mFileListFrag, shown());
        assertFalse(names().contains("putt.mov"));
    }
}
