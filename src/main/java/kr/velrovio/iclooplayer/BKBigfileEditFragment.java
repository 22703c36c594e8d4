package kr.velrovio.iclooplayer;

import android.os.Bundle;

import kr.velrovio.tools.BKTools;

// The file page of one list item (BKFilePropertyFragment); the list is refreshed when it closes.
public class BKBigfileEditFragment extends BKFilePropertyFragment {
    public BKTools.BKMetaData mCurItem = null;
    public BKFileListFragment mParent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCurItem != null)
            setItemdata(mCurItem);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mParent != null && mParent.mFileAdaptor != null)
            mParent.refresh();
    }
}
