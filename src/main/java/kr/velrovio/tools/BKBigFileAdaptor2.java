/*
 * Fills a RecyclerView with one card layout used for three kinds of entry: event items copied from
 * MainActivity.mDataEventitem, an optional new-recording tile, and video files found on disk.
 * reload rebuilds the whole list when the adapter is attached to a RecyclerView or when mHandler
 * receives message 2. It scans the app's private folder and DCIM, sorts the videos newest first
 * and pairs each one with a TB_FILE_INFO row through getRecKey. onBindViewHolder picks the text,
 * thumbnail and click behaviour from each entry's type; a file's thumbnail comes from the thumb
 * column, or is made from the video and written back there. A tap on the tile opens
 * BKRecordCamFragment, other taps go to the listener, and long taps on files go to the parent
 * fragment.
 */
package kr.velrovio.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.iclooplayer.BKFileListFragment;
import kr.velrovio.iclooplayer.BKRecordCamFragment;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

// The file list: event cards, the "new recording" tile, then the videos of the app's folder and DCIM.
public class BKBigFileAdaptor2 extends RecyclerView.Adapter<BKBigFileAdaptor2.ViewHolder> {
    static final String TAG = "BKBigFileAdaptor2";
    /**
     * Matched against the lower-cased extension, so "CLIP.MP4" counts as "mp4"; a name with no dot
     * yields an empty extension and is skipped.
     */
    static final String[] VIDEO_EXTS = {"mp4", "mov", "3gp", "mkv", "avi", "m4v"};
    /**
     * These values are stored in BKMetaData.type and compared by the adapter itself;
     * getItemViewType is not overridden, so every holder gets the same view type and layout.
     */
    static final int TYPE_FILE = 0;
    static final int TYPE_NEWITEM = 1;
    static final int TYPE_EVENT = 2;

    /**
     * Set from outside; while it is null, long taps do nothing and openCamera falls back to
     * mContext.
     */
    public BKFileListFragment mParentFrag = null;
    /**
     * Read only by reload, so a change shows after the next reload.
     */
    public boolean bUsingCreateNewItem = true;

    /**
     * Replaced by the RecyclerView's context on attach; used for the folder path, media reads and
     * the camera fallback.
     */
    private Context mContext;
    private final BKFileFinderAdaptor.OnItemClickListener mListener;
    /**
     * Rebuilt from scratch by reload; adapter positions index straight into it.
     */
    private final ArrayList<BKTools.BKMetaData> mItems = new ArrayList<BKTools.BKMetaData>();

    /**
     * Bound to the main looper, so other threads can ask for a rescan by sending what == 2 while
     * the list is only touched on the UI thread; other message codes are ignored.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2)
                reload();
        }
    };

    // type: the list's kind (BKFileListFragment.type); this list has one kind.
    public BKBigFileAdaptor2(RecyclerView rcv, int type, BKFileFinderAdaptor.OnItemClickListener listener) {
        mContext = rcv.getContext();
        mListener = listener;
    }

    // Icon (grid) mode unless the view option pref says list.
    public boolean isIconMode() {
        // A missing pref reads as 0, so icon mode is the default.
        return MainActivity.getPref(BKBillingActivity.BKPREF_VIEW_OPTION, 0) == 0;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mContext = recyclerView.getContext();
        // Loading on attach means the scan runs when the list is shown, and again on every
        // re-attach.
        reload();
    }

    void reload() {
        // Resulting order: event entries, then the tile, then files; a file's position therefore
        // shifts with the number of event entries.
        mItems.clear();
        mItems.addAll(MainActivity.mDataEventitem);
        if (bUsingCreateNewItem) {
            BKTools.BKMetaData newItem = new BKTools.BKMetaData();
            newItem.type = TYPE_NEWITEM;
            mItems.add(newItem);
        }
        mItems.addAll(findFiles());
        Log.d(TAG, "reload : " + mItems.size() + " items");
        // The whole list may have changed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    // Videos of the app's folder and of DCIM, newest first, each with its TB_FILE_INFO row.
    ArrayList<BKTools.BKMetaData> findFiles() {
        // Only direct children of the two folders are looked at; subfolders are not entered.
        ArrayList<File> files = new ArrayList<File>();
        for (File dir : new File[]{new File(BKTools.getPrivatePath(mContext)),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)}) {
            // listFiles gives null for a missing or unreadable folder, and the DCIM lookup may
            // give null; either case skips that folder.
            File[] list = dir == null ? null : dir.listFiles();
            if (list == null)
                continue;
            for (File file : list) {
                String ext = BKTools.getOnlyFileext(file.getName()).toLowerCase();
                if (file.isFile() && Arrays.asList(VIDEO_EXTS).contains(ext))
                    files.add(file);
            }
        }
        // Newer lastModified first; equal times fall back to name order, e.g. a.mp4 before b.mp4
        // when both carry the same time, so the order is the same on every reload.
        files.sort(new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = Long.compare(b.lastModified(), a.lastModified());
                return c != 0 ? c : a.getName().compareTo(b.getName());
            }
        });

        SQLiteDatabase db = BKBillingActivity.getDB();
        ArrayList<BKTools.BKMetaData> items = new ArrayList<BKTools.BKMetaData>();
        for (File file : files) {
            BKTools.BKMetaData item = new BKTools.BKMetaData();
            item.type = TYPE_FILE;
            item.strFilename = file.getAbsolutePath();
            item.strFolder = file.getParent();
            // Creates the TB_FILE_INFO row for a file seen for the first time, so each listed file
            // has a key for its thumbnail, tags and bookmarks.
            item.rec_key = getRecKey(db, item.strFilename);
            // Metadata is read again on every reload; when it can't be read, lDuration stays 0 and
            // the duration text stays empty.
            BKTools.BKMetaData media = BKTools.getMediadata(mContext, item.strFilename);
            if (media != null)
                item.lDuration = media.lDuration;
            items.add(item);
        }
        return items;
    }

    // The file's TB_FILE_INFO rec_key; the row is made when missing.
    public static long getRecKey(SQLiteDatabase db, String strFilename) {
        // Two passes: the first looks up the row and inserts it if absent, and the second reads
        // back the key of the new row. CONFLICT_IGNORE keeps the existing row when filename, which
        // is UNIQUE, is already present.
        for (int i = 0; i < 2; i++) {
            Cursor cs = db.rawQuery("select rec_key from TB_FILE_INFO where filename=?", new String[]{strFilename});
            // -1 marks "no row found".
            long key = cs.moveToFirst() ? cs.getLong(0) : -1;
            cs.close();
            if (key >= 0)
                return key;
            ContentValues values = new ContentValues();
            values.put("filename", strFilename);
            db.insertWithOnConflict("TB_FILE_INFO", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        // Reached when the second select still finds no row; callers then get 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One layout for all entry types; onBindViewHolder tells them apart by item.type.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_bigfile, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final BKTools.BKMetaData item = mItems.get(position);
        // Cancels any Glide load still pending for this recycled view, so a late image of the
        // entry it showed before cannot land on this one.
        Glide.with(holder.imgThumb).clear(holder.imgThumb);
        // Clears the previous picture, so the tile and entries without a thumbnail show none.
        holder.imgThumb.setImageDrawable(null);
        if (item.type == TYPE_NEWITEM) {
            holder.txtName.setText(R.string.tools_new_recording);
            holder.txtDuration.setText("");
        } else if (item.type == TYPE_EVENT) {
            // Event cards reuse the file fields: strFolder holds the title and strSubFolder the
            // second line.
            holder.txtName.setText(item.strFolder);
            holder.txtDuration.setText(item.strSubFolder);
            if (item.strThumb != null && item.strThumb.length() > 0)
                Glide.with(holder.imgThumb).load(item.strThumb).into(holder.imgThumb);
        } else {
            holder.txtName.setText(BKTools.getOnlyFilename(item.strFilename));
            // lDuration is in milliseconds; e.g. 83500 ms becomes 83 s and the text "01:23".
            holder.txtDuration.setText(item.lDuration > 0 ? BKTools.makeDurationFromSec((int) (item.lDuration / 1000)) : "");
            // Runs a database query and, when no thumb is stored, frame extraction on the binding
            // thread.
            bindThumbnail(item, holder.imgThumb);
        }

        // Listeners are set again on every bind and capture this position's item, replacing those
        // of the entry the recycled view showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.type == TYPE_NEWITEM)
                    openCamera();
                else if (mListener != null)
                    mListener.onItemClick(item);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false for the tile and event cards leaves the long press unhandled.
                if (item.type != TYPE_FILE || mParentFrag == null)
                    return false;
                mParentFrag.popupBigEdit(item);
                return true;
            }
        });
    }

    // The thumb kept in TB_FILE_INFO, else one made from the video (and kept); none leaves the placeholder.
    void bindThumbnail(BKTools.BKMetaData item, ImageView iv) {
        SQLiteDatabase db = BKBillingActivity.getDB();
        Cursor cs = db.rawQuery("select thumb from TB_FILE_INFO where rec_key=?", new String[]{String.valueOf(item.rec_key)});
        // No row and a null blob both lead to making the thumbnail from the video.
        byte[] thumb = cs.moveToFirst() ? cs.getBlob(0) : null;
        cs.close();
        if (thumb != null) {
            Glide.with(iv).load(thumb).into(iv);
            return;
        }
        // MINI_KIND asks for a small frame; the result is null when no frame can be read, and the
        // view then stays empty.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(item.strFilename, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null)
            return;
        // Shown directly rather than through Glide; the stored PNG is used from the next bind on.
        iv.setImageBitmap(bitmap);
        ContentValues values = new ContentValues();
        values.put("thumb", BKTools.getByteFromBitmap(bitmap));
        // Storing the PNG lets later binds skip frame extraction.
        db.update("TB_FILE_INFO", values, "rec_key=?", new String[]{String.valueOf(item.rec_key)});
    }

    void openCamera() {
        // getActivity gives null for a detached fragment; the instanceof check below then fails
        // and nothing opens.
        Context context = mParentFrag != null ? mParentFrag.getActivity() : mContext;
        if (!(context instanceof FragmentActivity))
            return;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new BKRecordCamFragment()).addToBackStack(null).commit();
    }

    /**
     * Looks up the three views once per inflated row, so binds skip findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgThumb;
        final TextView txtName;
        final TextView txtDuration;

        ViewHolder(View v) {
            super(v);
            imgThumb = v.findViewById(R.id.imgBigfileThumb);
            txtName = v.findViewById(R.id.txtBigfileName);
            txtDuration = v.findViewById(R.id.txtBigfileDuration);
        }
    }
}
