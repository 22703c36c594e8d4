package kr.velrovio.iclooplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/** The camera preview of BKRecordCamFragment; BKCamera draws into it. */
public class BKRecordcamTextureView extends TextureView {

    public BKRecordcamTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
