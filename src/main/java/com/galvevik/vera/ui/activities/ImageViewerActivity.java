package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MtrxMessage;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.mtrx.ImageUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Full screen view of the picture of a chat message, passed as the "msg" extra (a Serializable
 * MtrxMessage). The full size picture is looked up through the chat media cache, downloaded and
 * decrypted when needed, and arrives as an MtrxMessage.ImageSize event.
 */
public class ImageViewerActivity extends BaseActivity {

    private MtrxMessage msg;
    private ImageView imageView;
    /**
     * Set once the answer for the picture is in, so a later start does not ask again.
     */
    private boolean requested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        Bundle b = getIntent().getExtras();
        msg = (b != null) ? (MtrxMessage) b.getSerializable("msg") : null;

        imageView = findViewById(R.id.image_viewer_image);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asked for only once registered (BaseActivity.onStart): the answer can come at once when
        // the picture is cached.
        if (requested) {
            return;
        }
        if (msg == null || msg.imageDetail == null) {
            Logger.w("No image message to show");
            onLoadFailed();
            return;
        }
        findViewById(R.id.image_viewer_loader).setVisibility(View.VISIBLE);
        ImageUtils.loadImageSize(msg, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMessage.ImageSize imageSize) {
        requested = true;
        findViewById(R.id.image_viewer_loader).setVisibility(View.GONE);
        // An empty url is the failure answer.
        if (TextUtils.isEmpty(imageSize.url)) {
            onLoadFailed();
            return;
        }
        Glide.with(this).load(imageSize.url).into(imageView);
    }

    private void onLoadFailed() {
        requested = true;
        findViewById(R.id.image_viewer_loader).setVisibility(View.GONE);
        ErrorManager.showPopup(this, R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.WARNING);
    }
}
