/*
 * Shows, adds, edits and deletes time-position bookmarks for the playing file in a fold-out panel,
 * and keeps all of them in the TB_BOOKMARK table of the database returned by
 * BKBillingActivity.getDB(). The add button pauses playback and rejects a time that already has a
 * bookmark for this file. It then looks up the file's rec_key in TB_FILE_INFO and opens a text
 * dialog, and confirming that dialog inserts the row. Tapping a row seeks the player to its time,
 * a long press reopens the dialog to edit the text, and each row's delete button asks for
 * confirmation first. After every insert, update or delete, the adapter rereads the whole list
 * from the database instead of patching its array.
 */
package kr.velrovio.iclooplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.tools.BKDB;
import kr.velrovio.tools.BKTools;

// 북마크 관리자. viewmode_bookmark의 관리자이다. 북마크 생성, 삭제, 리스팅 기능을 제공한다.
public class BKBookmarkView extends FrameLayout implements View.OnClickListener
{
    /**
     * Rows whose description starts with this text stay in the table, but reloadBookmarkFromDB
     * skips them, so they never appear in this list.
     */
    static public String BOOKMARK_POSE_PREFIX = "POSE_D";                   // 포즈검출 플래그. 북마크 내용에 포즈플래그가 박혀있는 것은 북마크에서 보여주지 않는다.

    private Activity mMainActivity = null;                                  // 부모 액티비티
    private BKCore mBKCore;

    /**
     * These queries are filled with String.format, so any filename or description placed inside
     * double quotes must go through escapeQuote first; the %d values are numbers and need no
     * quoting.
     */
    public static String QUERY_GET_RECKEY = "select rec_key from TB_FILE_INFO where filename=\"%s\"";        // 파일의 레코드 키를 얻기 위한 쿼리
    public static String QUERY_DELETE_BOOKMARK = "delete from TB_BOOKMARK where file_key=%d and position=%d";           // 북마크 삭제 쿼리
    public static String QUERY_UPDATE_DESCRIPTION = "update TB_BOOKMARK set description=\"%s\" where file_key=%d and position=%d";   // 북마크 텍스트 갱신 쿼리
    /**
     * The subquery turns the filename into its rec_key, and ascending position order sets the row
     * numbers shown, 01, 02 and so on.
     */
    public static String QUERY_SELECT_BOOKMARK = "select file_key, position, description, thumb from TB_BOOKMARK " +      // 리스트 쿼리. 파일의 레코드 키로 북마크 목록을 얻는다.
            " where file_key=" +
            "(select rec_key from TB_FILE_INFO where filename=\"%s\") " +
            " ORDER BY position asc ";
    /**
     * This query takes bound parameters instead of formatted text, and getView passes both values
     * as strings.
     */
    public static String QUERY_GET_THUMBNAIL = "select thumb from TB_BOOKMARK where file_key=? and position=?";          // 썸네일 값만 가져오는 쿼리
    /**
     * Counts the bookmarks at exactly this time for this file; onClick refuses to add a bookmark
     * when the count is above zero.
     */
    public static String QUERY_SELECT_BOOKMARK_TIME = "select count(*) from TB_BOOKMARK where position=%d and file_key=(select rec_key from TB_FILE_INFO where filename=\"%s\")";    // 삽입된 북마크의 레코드수.(시간값 체크용)

    /**
     * Set by initLayout; the add button uses it to look up the file key and to check for
     * duplicates.
     */
    private String strCurFilename = "";

    // 북마크 데이터 아이템
    public static class ItemBookMark {
        /**
         * filekey holds the file's rec_key and position holds the time from getCurrentTime, which
         * a tap passes to seekTime; together the pair picks the row for update, delete and
         * thumbnail lookup.
         */
        long filekey;
        long position;
        String desc;
    }

    // 쿼리의 큰따옴표 문자열 안에 넣을 값의 큰따옴표를 이스케이프한다.
    static String escapeQuote(String value) {
        // A null value is returned unchanged.
        if( null == value ) return null;
        // SQL reads a doubled quote inside a double-quoted literal as one quote, so a"b becomes
        // a""b and the literal does not end early.
        return value.replace("\"", "\"\"");
    }

    public BKBookmarkView(Activity mainActivity, Handler handler, BKDB bkdb, BKCore bkcore, String strFilename) {
        super(mainActivity);
        mMainActivity = mainActivity;
        mBKCore = bkcore;

        // inflate attaches the layout to this view, and the panel starts GONE until an animation
        // shows it.
        View view = inflate(mainActivity, R.layout.viewmode_bookmark, this);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        view.setVisibility(View.GONE);

        final BKBookmarkView rootView = this;
        findViewById(R.id.btnViewFold).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Folding only hides the panel with the layer animation and changes no data.
                BKBaseDrawView.showLayerAnim(rootView, false);
            }
        });
        initLayout(strFilename);
    }


    // 북마크 리스트 뷰 생성
    void initLayout(String strFilename) {
        findViewById(R.id.btnBookmarkAdd).setOnClickListener(this);                 // 북마크 추가버튼

        strCurFilename = strFilename;
        // The bkdb argument is null here; the adapter reads through BKBillingActivity.getDB() and
        // loads its rows inside its constructor.
        ListviewAdapter curAdapter = new ListviewAdapter(mMainActivity, R.layout.listview_item_bookmark, null, strCurFilename);
        final ListView listViewMark = findViewById(R.id.bmlistview);
        listViewMark.setAdapter(curAdapter);
        listViewMark.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                ListviewAdapter adapter = (ListviewAdapter) av.getAdapter();
                if( null == adapter ) return;

                // getItem returns null for an index past the end of the array, and then nothing is
                // done.
                ItemBookMark item = adapter.getItem(position);
                if( null != item ) mBKCore.seekTime(item.position);
            }
        });
        listViewMark.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
                ListviewAdapter adapter = (ListviewAdapter) av.getAdapter();
                if( null == adapter ) return true;

                ItemBookMark item = adapter.getItem(position);
                // false makes the dialog's OK update the existing row instead of inserting a new
                // one.
                if( null != item ) setBookmarkDesc(item, false);

                // Returning true consumes the long press so it is not handled as anything else.
                return  true;
            }
        });
    }

    // 북마크 추가
    public void addBookmark(long lKEY, long lTime, String strDesc, Bitmap bmThumbnail) {
        // When no database is available, nothing is stored and the list is left as it was.
        SQLiteDatabase db = BKBillingActivity.getDB();
        if( null == db ) return;

        ContentValues values = new ContentValues();
        values.put("file_key", lKEY);
        values.put("position", lTime);
        values.put("description", strDesc);
        // The thumb column is set only when a bitmap is given; the dialog path always passes null.
        if( null != bmThumbnail ) values.put("thumb", BKTools.getByteFromBitmap(bmThumbnail));
        db.insert("TB_BOOKMARK", "", values);

        //  복잡하기 때문에 리스트 뷰 통째로 리로딩
        ListView listViewMark = findViewById(R.id.bmlistview);
        ListviewAdapter adapter = (ListviewAdapter) listViewMark.getAdapter();
        // The reload replaces the whole array and notifies the list, so the new row takes its
        // place in time order.
        adapter.reloadBookmarkFromDB();                                                 // 초기화
    }

    // 북마크 설명 수정
    public void modifyBookmarkDesc(long lKEY, long lTime, String strNewDesc) {
        SQLiteDatabase db = BKBillingActivity.getDB();
        if( null == db ) return;

        // The row is found by its file key and time pair, and the new text is quote-escaped for
        // the double-quoted literal.
        String query = String.format(QUERY_UPDATE_DESCRIPTION, escapeQuote(strNewDesc), lKEY, lTime );
        db.execSQL( query );

        //  복잡하기 때문에 리스트 뷰 통째로 리로딩
        ListView listViewMark = findViewById(R.id.bmlistview);
        ListviewAdapter adapter = (ListviewAdapter) listViewMark.getAdapter();
        adapter.reloadBookmarkFromDB();                                                 // 초기화
    }

    // 북마크 추가/수정을 위한 팝업
    public void setBookmarkDesc(final ItemBookMark item, final boolean bAdd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
        builder.setTitle(mMainActivity.getString(R.string.title_bookmarkdesc));

        final EditText input = new EditText(mMainActivity);
        builder.setView(input);
        // The field starts with the item's current text, which is empty for a new bookmark.
        input.setText(item.desc);

        builder.setPositiveButton(mMainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The edited text is stored in the item first, and then the insert or the update
                // writes it to the database.
                item.desc = input.getEditableText().toString();
                if( bAdd ) addBookmark(item.filekey, item.position, item.desc, null);
                else modifyBookmarkDesc(item.filekey, item.position, item.desc);
            }
        });
        builder.setNegativeButton(mMainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel writes nothing, so no row is inserted for a new bookmark.
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.btnBookmarkAdd ) {
            // A speed of 0 stops playback, so the time read next and again before the dialog
            // refers to the paused frame.
            mBKCore.setPlaySpeed(0.0f);
            long lTime = mBKCore.getCurrentTime();
            long count = 0;     // 현재 위치에 북마크가 있는지 체크

            SQLiteDatabase db = BKBillingActivity.getDB();
            String query = String.format(QUERY_SELECT_BOOKMARK_TIME, lTime, escapeQuote(strCurFilename));

            Cursor cs = db.rawQuery(query, null);
            if (null != cs && cs.moveToFirst()) {
                count = cs.getInt(0);
            }
            if (null != cs) cs.close();
            // A clash is an exact time match: if a row exists at 12000 and the current time is
            // 12000, the count is 1, so an error popup appears and no dialog opens.
            if (count > 0) {
                BKTools.AlertErrorPopup(mMainActivity, mMainActivity.getString(R.string.error_same_bookmarktime), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                return;
            }

            final ItemBookMark item = new ItemBookMark();
            cs = db.rawQuery(String.format(QUERY_GET_RECKEY, escapeQuote(strCurFilename)), null);
            if (null != cs && cs.moveToFirst()) {
                // filekey stays 0 when the filename has no TB_FILE_INFO row.
                item.filekey = cs.getLong(0);
            }
            if (null != cs) cs.close();
            item.position = mBKCore.getCurrentTime();
            item.desc = "";

            // true makes OK insert a new row instead of updating.
            setBookmarkDesc(item, true);
        }
    }

    // 북마크 리스트뷰 아답터
    public static class ListviewAdapter extends BaseAdapter {
        /**
         * Holds only the visible bookmarks in time order; the ListView's positions index straight
         * into it.
         */
        ArrayList<ItemBookMark> mBookmarkArray = new ArrayList<ItemBookMark>();
        private LayoutInflater inflater;
        private int nLayout;
        private String strFilename = "";
        private Activity mMainActivity = null;

        ListviewAdapter(Activity mainActivity, int layout, BKDB bkdb, String strFilename) {
            inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            nLayout = layout;
            this.strFilename = strFilename;
            this.mMainActivity = mainActivity;
            reloadBookmarkFromDB();
        }

        // 북마크 초기화 및 다시 생성
        void reloadBookmarkFromDB()
        {
            SQLiteDatabase db = BKBillingActivity.getDB();
            if( null == db ) return;

            // The array is cleared after the query runs, so each reload replaces the old rows
            // instead of adding to them.
            Cursor cs = db.rawQuery( String.format(QUERY_SELECT_BOOKMARK, escapeQuote(strFilename)), null);
            mBookmarkArray.clear();

            while( null != cs && cs.moveToNext() ) {
                ItemBookMark item = new ItemBookMark();
                item.filekey = cs.getInt(0);
                // The loop stops at the first row whose file key is below 1 and keeps the rows
                // read before it.
                if( 1 > item.filekey ) break;
                item.position = cs.getLong(1);
                item.desc = cs.getString(2);

                // 포즈 북마크는 여기서 표현치 않는다.
                if( 0 == item.desc.indexOf(BOOKMARK_POSE_PREFIX) ) continue;
                mBookmarkArray.add(item);
            }
            if( null != cs ) cs.close();

            // Tells the ListView to redraw with the rebuilt array.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mBookmarkArray.size();
        }

        @Override
        public ItemBookMark getItem(int position) {
            if( mBookmarkArray.size() <= position ) return null;
            return mBookmarkArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row index, so it can point to a different bookmark after a
            // reload.
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(nLayout, parent, false);
            }

            // A row index past the array returns the view as it is, without binding.
            if( mBookmarkArray.size() <= pos ) return convertView;
            ItemBookMark item = mBookmarkArray.get(pos);
            if( null != item ) {
                ((TextView)convertView.findViewById(R.id.bookmark_num)).setText(String.format("%02d", pos + 1));
                ((TextView)convertView.findViewById(R.id.bookmark_desc)).setText(item.desc);
                ((TextView)convertView.findViewById(R.id.bookmark_position)).setText(BKTools.getStringFromTime(item.position,true));
                // The listener is set again on each bind, so a recycled view deletes the bookmark
                // at its current pos, read when the button is clicked.
                convertView.findViewById(R.id.bookmark_delete).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ItemBookMark item = mBookmarkArray.get(pos);
                        BKTools.AlertConfirmPopup(mMainActivity, mMainActivity.getString(R.string.title_deletebookmark), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only the positive button deletes; any other button just closes
                                // the popup.
                                if( DialogInterface.BUTTON_POSITIVE == which ) deleteBookmark(item.filekey, item.position);
                            }
                        });
                    }
                });

                // 썸네일이 있으면, 노출 시킨다.
                SQLiteDatabase db = BKBillingActivity.getDB();
                // The thumbnail is fetched from the database on every bind, and Glide decodes the
                // byte array into the image view.
                Cursor cs = db.rawQuery(QUERY_GET_THUMBNAIL, new String[]{ String.valueOf(item.filekey), String.valueOf(item.position) });
                if( null != cs && cs.moveToNext() ) {
                    ImageView imgView = convertView.findViewById(R.id.videoImage);
                    byte[] imgData = cs.getBlob(0);
                    Glide.with(mMainActivity).load(imgData).into(imgView);
                }
                if( null != cs ) cs.close();
            }

            return convertView;
        }

        //  북마크 삭제
        public void deleteBookmark(long lFileKey, long lTime) {
            SQLiteDatabase db = BKBillingActivity.getDB();
            if( null == db ) return;

            // Deletes by the file key and time pair, then reloads the list so the numbers after it
            // shift down.
            String query = String.format(QUERY_DELETE_BOOKMARK, lFileKey, lTime );
            db.execSQL( query );
            reloadBookmarkFromDB();
            notifyDataSetChanged();
        }
    }

}
