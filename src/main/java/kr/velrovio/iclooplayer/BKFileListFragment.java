/*
 * Shows a file list in a RecyclerView through BKBigFileAdaptor2, as a grid in icon mode (2 columns
 * in portrait, 4 in landscape) or as a single column otherwise. The type and click listener given
 * to the constructor are passed to the adaptor when the first view is created. The adaptor is then
 * kept and reattached if the view is rebuilt. popupBigEdit swaps the shared container for an
 * editor fragment on the back stack, so Back returns to this list.
 */
package kr.velrovio.iclooplayer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kr.velrovio.tools.BKBigFileAdaptor2;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;

public class BKFileListFragment extends Fragment {
    final static String TAG = "BKFileListFragment";

    /**
     * Passed to the adaptor for item clicks; it stays null when the empty constructor is used.
     */
    BKFileFinderAdaptor.OnItemClickListener mListener = null;
    // Used by the fragment manager when the system restores the activity; MainActivity then puts up a new list.
    public BKFileListFragment() {
    }
    public BKFileListFragment(int inType, BKFileFinderAdaptor.OnItemClickListener inListener) {
        type = inType;
        mListener = inListener;
    }
    // 파일 목록
    public BKBigFileAdaptor2 mFileAdaptor = null;
    public int type = 0;
    /**
     * When true, the adaptor is created with bUsingCreateNewItem off; this must be set before
     * onCreateView, because the flag is only read when the adaptor is first built.
     */
    public boolean bMakeBig = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_bigfilelist_client, container, false);
        RecyclerView rcv = v.findViewById(R.id.listview);
        // The adaptor is built only once; when the view is recreated, the existing one is set on
        // the new RecyclerView.
        if ( mFileAdaptor == null ) {
            mFileAdaptor = new BKBigFileAdaptor2(rcv, type, mListener);
            mFileAdaptor.mParentFrag = this;
            mFileAdaptor.bUsingCreateNewItem = !bMakeBig;
        }
        rcv.setAdapter(mFileAdaptor);

        // Must run after the adaptor exists, because initRearrange asks it for the icon mode.
        initRearrange( v );
        return v;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout manager on rotation, since the column count depends on orientation.
        initRearrange( getView() );
    }

    public void initRearrange(View inView) {
        int nSpanCount = 2;

        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            nSpanCount = 4;
        }

        RecyclerView rcv = inView.findViewById(R.id.listview);
        // Portrait icon mode gives 2 columns and landscape icon mode gives 4; list mode always
        // gives 1 column.
        rcv.setLayoutManager( new GridLayoutManager( getActivity(), ( mFileAdaptor.isIconMode() ) ? nSpanCount : 1 ));
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void close() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    public void refresh() {
        // Message code 2 is handled by the adaptor's own handler.
        mFileAdaptor.mHandler.sendEmptyMessage(2);
    }
    public void popupBigEdit(BKTools.BKMetaData inMD) {
        BKBigfileEditFragment frag = new  BKBigfileEditFragment();
        // The editor works on a clone of inMD and is given this fragment as its parent.
        frag.mCurItem = inMD.clone();
        frag.mParent = this;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fileprop_open, R.anim.fileprop_close, R.anim.fileprop_open, R.anim.fileprop_close);
        transaction.replace(R.id.fragmentContainer, frag);
        // Putting the transaction on the back stack lets Back undo the replace and show this list
        // again.
        transaction.addToBackStack(null);
        transaction.commit();
    }

}
