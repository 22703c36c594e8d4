/*
 * Shows and edits one media file's properties: path, name, duration, thumbnail and three tags.
 * setItemdata stores a clone of the item before the view exists. onStart posts message 1, which
 * fills the view through updateData, and the fill repeats every 300 ms while the stored duration
 * is below 1. onStop writes the edits back through updateFileinfo. A changed title renames the
 * file, the tags go into the app database as one "#a#b#c#" string, and unseen tags are added to
 * the tag list. The buttons delete after a confirmation, share through FileProvider, open the
 * video editor or start the player, and these rely on the shared database and on
 * MainActivity.g_main.
 */
package kr.velrovio.iclooplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;

public class BKFilePropertyFragment extends Fragment implements View.OnClickListener {

    static final String TAG = "BKFilePropertyFragment";
    /**
     * A clone of the displayed item, null until setItemdata; the methods return early or hide
     * buttons when it is null.
     */
    BKTools.BKMetaData mItemData;

    /**
     * Runs on the main thread. Message 1 refreshes the view; message 2 shows a zero duration and
     * schedules a refresh after 500 ms.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch ( msg.what ) {
                case 1:
                    updateData();
                    break;
                case 2:
                    TextView tv = getView().findViewById(R.id.videoDuration);
                    tv.setText( BKTools.makeDurationFromSec( 0 ) );
                    mHandler.sendEmptyMessageDelayed(1, 500);
                    break;
            }
        }
    };

    public BKFilePropertyFragment() {
        // Required empty public constructor
    }

    /**
     * Returns true only when the chooser was started; any exception while building the content URI
     * or starting the chooser gives false.
     */
    boolean share_file(String inFilename) {
        File tarFile = new File( inFilename );
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type is guessed from the file extension and can be null for an unknown one.
        String contentType = URLConnection.guessContentTypeFromName( inFilename );
        boolean bShareSuc = false;
        try {
            intent.setType(contentType);
            // The authority is the package name plus ".fileprovider" and must match the provider
            // declared for the app.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", tarFile));
            startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
            bShareSuc = true;
        } catch ( Exception e ) {
        }
        return bShareSuc;
    }

    public void setItemdata( BKTools.BKMetaData inItem ) {
        // Stores a clone so edits here do not touch the caller's object directly.
        mItemData = inItem.clone();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_fileproperty, container, false );
        return v;
    }

    /**
     * Reads the EditTexts, so it needs a live view; onStop calls it while the view still exists.
     */
    void updateFileinfo() {
        if ( mItemData == null ) return;
        SQLiteDatabase db = BKBillingActivity.getDB();
        String[] changedTags = new String [] { ((EditText)getView().findViewById(R.id.txtTag1)).getText().toString(),
                                               ((EditText)getView().findViewById(R.id.txtTag2)).getText().toString(),
                                               ((EditText)getView().findViewById(R.id.txtTag3)).getText().toString() };

        String changedFilename = ((EditText)getView().findViewById(R.id.txtFilename)).getText().toString();
        String prevFilename = BKTools.getOnlyFiletitle(mItemData.strFilename);
        // The comparison ignores case, so "Swing" against "swing" is no rename. Otherwise the new
        // name is lowercased and keeps the old folder and extension, e.g. "MyClip" →
        // ".../myclip.mp4".
        if ( changedFilename.toLowerCase().equals( prevFilename.toLowerCase()) == false ) {
            String tarFileName = BKTools.getOnlyFilepath( mItemData.strFilename );
            tarFileName += "/" + changedFilename.toLowerCase() + "." + BKTools.getOnlyFileext( mItemData.strFilename );
            Log.d( TAG, "FILE-RENAME :"+ prevFilename.toLowerCase() + "  TO  >> " + tarFileName );
            // After a successful rename, the media scanner is told about the new path and the
            // database row is updated. MainActivity then gets message 199 with the old path, and
            // only then does mItemData take the new path.
            if ( MainActivity.g_main.rename_file( mItemData.strFilename, tarFileName ) ){
                BKTools.sendMediaScan(getActivity(), tarFileName);
                Log.d(TAG, "FILE-RENAME :" + tarFileName);
                db.execSQL( BKFileFinderAdaptor.QUERY_UPDATE_FILEINFO, new Object[]{ tarFileName, mItemData.rec_key } );
                MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 199, 0, 0, mItemData.strFilename));
                mItemData.strFilename = tarFileName;
            }
        }
        // Empty slots are kept so positions hold, e.g. tags "a", "", "c" → "#a##c#"; updateData
        // splits on '#' and reads slots 1–3.
        String strQuery = "#" + changedTags[0] + "#" + changedTags[1] + "#" + changedTags[2] + "#";
        db.execSQL( BKFileFinderAdaptor.QUERY_UPDATE_FILETAGS, new Object[]{ strQuery, mItemData.rec_key } );
        // Each non-empty tag is inserted into the tag list only when the lookup query returns no
        // row for it.
        for ( String item : changedTags ) {
            if ( item == null || item.length() < 1 ) continue;
            Cursor cr_selected = db.rawQuery( BKFileFinderAdaptor.QUERY_SELECT_RECKEY_TAGLIST, new String[]{ item } );
            if ( ( cr_selected != null && cr_selected.moveToNext()) ) {
                cr_selected.close();
                continue;
            }
            if ( cr_selected != null ) cr_selected.close();
            db.execSQL( BKFileFinderAdaptor.QUERY_INSERT_TAGLIST, new Object[]{ item } );
        }
    }
    @Override
    public void onViewCreated(View inView, Bundle savedInstanceState) {
        AdView av = inView.findViewById(R.id.adView);
        View iv = inView.findViewById(R.id.layerAdView);
        // The banner is loaded first and then hidden if the no-ad purchase is registered; the
        // surrounding layer is shown either way.
        MainActivity.bannerLoad( av );

        if ( MainActivity.isPurchaseReg(BKBillingActivity.ITEM_PREG_NOFILEINFOAD)) av.setVisibility( View.GONE );
        iv.setVisibility( View.VISIBLE );
        inView.findViewById( R.id.btnBack ).setOnClickListener( this );
        inView.findViewById( R.id.btnPlayBack ).setOnClickListener( this );
        inView.findViewById( R.id.btnDelete ).setOnClickListener( this );
        inView.findViewById( R.id.btnShare ).setOnClickListener( this );
        inView.findViewById( R.id.btnEdit ).setOnClickListener( this );
        inView.findViewById( R.id.btnModeSwingTracer).setOnClickListener( this );

        if ( mItemData != null && mItemData.strFilename != null && mItemData.strFilename.length() >= 1 ) {
            // Files under the app's private path cannot be shared, so Share is hidden for them.
            if ( BKTools.getOnlyFilepath( mItemData.strFilename ).contains( BKTools.getPrivatePath(getContext())) ) {
                inView.findViewById( R.id.btnShare ).setVisibility( View.GONE );
            } else {
                inView.findViewById( R.id.btnShare ).setVisibility( View.VISIBLE );
            }
            // Edit and swing-tracer are hidden whenever a filename is present.
            inView.findViewById( R.id.btnEdit ).setVisibility( View.GONE );
            inView.findViewById( R.id.btnModeSwingTracer ).setVisibility( View.GONE );
            if ( mItemData == null ) {
                Log.e(TAG, "mItemData is null");
                return;
            }
            // A duration below 1 means it is unknown, so it is read from the media metadata before
            // the first fill.
            if ( mItemData.lDuration < 1 ) {
                BKTools.BKMetaData item = BKTools.getMediadata(getActivity(), mItemData.strFilename);
                if (item != null) {
                    mItemData.lDuration = item.lDuration;
                }
            }
        } else {
            // With no filename, only Back and the swing-tracer button remain.
            inView.findViewById( R.id.btnShare ).setVisibility( View.GONE );
            inView.findViewById( R.id.btnDelete ).setVisibility( View.GONE );
            inView.findViewById( R.id.btnEdit ).setVisibility( View.GONE );
            inView.findViewById( R.id.btnPlayBack ).setVisibility( View.GONE );
        }
    }

    @Override
    public void onStop() {
        // Saving here keeps the edits whenever the fragment leaves, including through Back; the
        // keyboard is hidden after super.onStop().
        updateFileinfo();
        super.onStop();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    void updateData() {
        View v = getView();
        // The handler can fire before the view exists or after it is gone, so either case just
        // returns.
        if ( mItemData == null || v == null ) return;
        ((TextView)v.findViewById( R.id.txtFilepath )).setText( BKTools.getOnlyFilepath( mItemData.strFilename ) );

        TextView txtItem = v.findViewById( R.id.txtFilename );
        String fileTitle = BKTools.getOnlyFiletitle(mItemData.strFilename);
        // Falls back to the full filename when the title part is empty.
        if ( fileTitle == null || fileTitle.length() < 1 ) {
            txtItem.setText( BKTools.getOnlyFilename(mItemData.strFilename) );
        } else {
            txtItem.setText( fileTitle );
        }
        TextView duration =  v.findViewById(R.id.videoDuration);
        // The duration is in milliseconds and is shown in seconds, e.g. 95000 → 95.
        duration.setText( BKTools.makeDurationFromSec( (int)mItemData.lDuration / 1000 ) );

        // If the folder is not writable, Delete is hidden and the name field is disabled, which
        // blocks a rename.
        if ( BKTools.isWritable( BKTools.getOnlyFilepath(mItemData.strFilename) ) == false ) {
            v.findViewById(R.id.btnDelete).setVisibility(View.GONE);
            v.findViewById(R.id.txtFilename).setEnabled(false);
        } else {
            v.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            v.findViewById(R.id.txtFilename).setEnabled(true);
        }

        SQLiteDatabase db = BKBillingActivity.getDB();
        String strQuery = String.format( BKFileFinderAdaptor.QUERY_SELECT_FILETAGS, mItemData.rec_key);
        Cursor cr_selected = db.rawQuery( strQuery, null );
        String tag_selected = "";
        if ( ( cr_selected != null && cr_selected.moveToNext()) ) {
            tag_selected = cr_selected.getString(0);
            if ( tag_selected == null ) tag_selected = "";
        }
        if ( cr_selected != null ) cr_selected.close();
        // "#a##c#" splits to ["", "a", "", "c"], so slots 1–3 are the tags. Trailing empties are
        // dropped, e.g. "#a###" gives ["", "a"], so the length check blanks slots 2 and 3.
        String tags[] = tag_selected.split("#");
        for ( int i = 1 ; i <= 3 ; i++ ) {
            EditText edtTag = null;
            switch (i) {
                case 1:
                    edtTag = v.findViewById(R.id.txtTag1);
                    BKTools.applyTextlimit( edtTag );
                    break;
                case 2:
                    edtTag = v.findViewById(R.id.txtTag2);
                    BKTools.applyTextlimit( edtTag );
                    break;
                case 3:
                    edtTag = v.findViewById(R.id.txtTag3);
                   BKTools.applyTextlimit( edtTag );
                    break;
            }
            if ( tags != null && tags.length > i && tags[i] != null ) {
                edtTag.setText( tags[i]);
            } else edtTag.setText( "" );
        }
        updateThumbnail( mItemData.strFilename, v.findViewById(R.id.videoImage) );
        // Schedules another fill in 300 ms while the stored duration stays below 1.
        if ( mItemData.lDuration < 1 ) {
            mHandler.sendEmptyMessageDelayed(1, 300);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The short delay lets the first fill run after the view is attached.
        mHandler.sendEmptyMessageDelayed(1, 10);
    }

    private void updateThumbnail( String strFilename, ImageView iv ) {
        SQLiteDatabase db = BKBillingActivity.getDB();
        // Uses the stored thumbnail blob when the database has one; otherwise it builds a frame
        // from the video file.
        Cursor cr_selected = db.rawQuery( BKFileFinderAdaptor.QUERY_FILE_THUMB_FROM_FILENAME, new String[]{ strFilename } );
        byte[] bThumb = null;
        boolean bFound = false;
        if ( ( cr_selected != null && cr_selected.moveToNext()) ) {
            bThumb = cr_selected.getBlob(0);
            if ( bThumb != null ) {
                Glide.with(getActivity()).load( bThumb ).into( iv );
                bFound = true;
            }
        }
        if ( cr_selected != null ) cr_selected.close();

        if ( bFound == false ) {
            // Up to three passes, each calling createVideoThumbnail up to twice, stopping at the
            // first non-null bitmap.
            for ( int i = 0 ; i < 3 ; i++ ) {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(strFilename, MediaStore.Images.Thumbnails.MINI_KIND);
                if ( thumb == null || thumb.isRecycled() || thumb.getWidth() < 1 || thumb.getHeight() < 1  ) {
                    thumb = ThumbnailUtils.createVideoThumbnail(strFilename, MediaStore.Images.Thumbnails.MINI_KIND);
                }
                if ( thumb != null ) {
                    Log.d(TAG, "updateThumbnail found create new thumb" );
                    iv.setImageBitmap(thumb);
                    break;
                } else {
                    Log.e(TAG, "updateThumbnail not found create new thumb" );
                }
            }
            View v = getView();
            // On this path, the duration read from the file is only displayed and is not stored in
            // mItemData.
            BKTools.BKMetaData item = BKTools.getMediadata(getActivity(), strFilename);
            if ( item != null && v != null ) {
                TextView duration =  v.findViewById(R.id.videoDuration);
                duration.setText( BKTools.makeDurationFromSec( (int)item.lDuration / 1000 ) );
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }
    final int REQUEST_CODE_DELETE = 1010;



    /**
     * Returns the MediaStore _ID of the files row whose DATA column equals filePath. If several
     * rows match, the last one read wins; if none match or the cursor is null, it returns 0.
     */
    public long getFilePathToMediaID(String filePath,Context context)
    {
        long id = 0;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Files.getContentUri("external"), new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=?", new String[] { filePath }, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String idd = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                id = Long.parseLong(idd);
            }
            cursor.close();
        }
        return id;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                getActivity().onBackPressed();
                break;
            case R.id.btnSave:
                // Writes immediately; onStop writes again when the fragment leaves, but by then
                // mItemData holds any new name, so no second rename happens.
                updateFileinfo();
                getActivity().onBackPressed();
                break;
            case R.id.btnDelete:
                ArrayList<Uri> arryItems = new ArrayList<Uri>();
                final Uri[] selectionList = { Uri.parse(mItemData.strFilename) };
                Collections.addAll(arryItems, selectionList);

                BKTools.AlertConfirmPopup(getActivity(), getActivity().getString(R.string.notice_delete_file), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Only the positive button goes on; any other button just closes the
                        // dialog.
                        if ( i != DialogInterface.BUTTON_POSITIVE ) return;
                        Log.d( TAG, "Delete FILE : " + mItemData.strFilename);
                        // The database row is removed and MainActivity gets message 202 with
                        // rec_key only if the file was deleted; Back is pressed after a confirm
                        // either way.
                        boolean bDeleted = MainActivity.g_main.delete_file( mItemData.strFilename, mItemData.rec_key );
                        if ( bDeleted ) {
                            SQLiteDatabase db = BKBillingActivity.getDB();
                            String strQuery = String.format( BKFileFinderAdaptor.QUERY_DELETE_FILE, mItemData.rec_key );
                            db.execSQL( strQuery );
                            MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 202, mItemData.rec_key ));
                        }
                        getActivity().onBackPressed();
                    }
                });
                break;
            case R.id.btnShare:
                share_file( mItemData.strFilename );
                break;
            case R.id.btnEdit: {
                // Opens BKVideoEditActivity with the stored path as its data URI.
                Uri uri = Uri.parse( mItemData.strFilename );

                    Intent intentVideoEdit = new Intent( getContext(), BKVideoEditActivity.class );
                    intentVideoEdit.setData( uri );
                Log.d("BKCore", " loadMedia (PRE) :" + uri.getPath() );
                Log.d("BKCore", " loadMedia (PRE2) :" + BKVideoEditActivity.getPath( getContext(), uri) );
                startActivity( intentVideoEdit );

            }
            break;
            case R.id.btnPlayBack:
                // After 200 ms, any open player is sent MSG_CLOSE, a new one is started for this
                // file and the filename is recorded as last played. Exceptions there are ignored.
                Handler handle = new Handler( Looper.getMainLooper() );
                handle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (BKVideoBaseActivity.pMain != null && BKVideoBaseActivity.pMain.mHandler != null)
                                BKVideoBaseActivity.pMain.mHandler.sendEmptyMessage(BKVideoActivity.MSG_CLOSE);
                            BKVideoBaseActivity.StartPlayer(getContext(), mItemData.strFilename, null, false);
                            MainActivity.strLastFilename = mItemData.strFilename;
                        } catch ( Exception e ) {
                        }
                    }
                }, 200 );
                break;
        }
    }
}
