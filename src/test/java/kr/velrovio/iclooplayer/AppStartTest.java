/*
 * Plants an empty swing1.mp4 in the app's private folder, starts the launcher activity through the
 * shared base, then waits for billing and for the cash text before it checks the banner and the
 * list. The window is laid out by hand at the test's screen size, and its visible texts are
 * gathered and checked. Both a PNG capture and those texts are then written out as files.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKTools;

/** The app's start: the launcher activity with the list, the banner, the cash line; billing connects.
 *  The README's start command runs this class and leaves target/screens/main.png and main.txt. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends AppTestBase {

    @Test
    public void startsWithListBannerCashAndBilling() throws Exception {
        // An empty file is enough here: the test only looks for "swing1" among the visible texts,
        // not at the video's content.
        File video = new File(BKTools.getPrivatePath(org.robolectric.RuntimeEnvironment.getApplication()), "swing1.mp4");
        video.getParentFile().mkdirs();
        new FileOutputStream(video).close();

        MainActivity main = startMain();
        // Billing counts as connected once the product details have loaded with exactly 8 entries.
        waitFor(() -> BKBillingActivity.mBiltools.mSkuDetails != null && BKBillingActivity.mBiltools.mSkuDetails.size() == 8);
        TextView cash = main.findViewById(R.id.txtCash);
        // The expected text is the app's own format string filled with 0, so a user who owns
        // nothing shows a zero balance.
        waitFor(() -> cash.getText().toString().equals(String.format(main.getString(R.string.desc_mycash), 0)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        RecyclerView list = main.findViewById(R.id.listview);
        View root = content(main);
        // 720x1280 px is the configured 360x640 dp at xhdpi's factor of 2; measuring and laying
        // out the decor view gives it that size before its texts are read and it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        String shown = texts(root);
        assertTrue(shown, shown.contains("swing1"));
        assertNotNull(list.getAdapter());

        // A relative path, so the files land under the working directory of the test run.
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.txt"))) {
            out.write(shown.getBytes(StandardCharsets.UTF_8));
        }
    }
}
