/*
 * Checks that tapping an image row opens the full-screen viewer with the picture downloaded from
 * the homeserver. BJORN uploads a 400 by 300 blue PNG. The viewer's intent carries the whole
 * message, and the test waits for the viewer's ImageView to hold a bitmap. The test then samples
 * that bitmap's centre pixel.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.galvevik.vera.core.models.mtrx.MtrxMessage;
import com.galvevik.vera.ui.activities.ImageViewerActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.matrix.Homeserver;

/** Job 126: tapping a member's image row opens the viewer, which shows the picture downloaded from the homeserver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job126ViewImageTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aTappedImageOpensFullScreen() {
        Homeserver hs = ChatHost.homeserver(host);
        String design = hs.createRoom("Design", "Screens", null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        // A solid blue picture, so any pixel shown, at any scale, must be blue.
        Bitmap sketch = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        sketch.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        sketch.compress(Bitmap.CompressFormat.PNG, 100, png);
        hs.sendMedia(design, ChatHost.BJORN, "m.image", "sketch.png", "image/png", png.toByteArray());

        MtrxRoomMessagesActivity room = ChatHost.openRoom(ChatHost.openChat(host), "Design");
        // Polls until exactly one image row is attached before tapping it.
        AppHost.waitFor("the image row", () -> ChatHost.inRows(room, R.id.message_image).size() == 1);
        ChatHost.inRows(room, R.id.message_image).get(0).performClick();

        Intent next = AppHost.nextScreen(room);
        assertEquals(ImageViewerActivity.class.getName(), next.getComponent().getClassName());
        // The message is passed as a Serializable "msg" extra; its imageDetail.fileName must be
        // the uploaded name.
        assertEquals("sketch.png", ((MtrxMessage) next.getSerializableExtra("msg")).imageDetail.fileName);
        ImageViewerActivity viewer = AppHost.open(ImageViewerActivity.class, next);
        ImageView image = viewer.findViewById(R.id.image_viewer_image);
        // Polls until the viewer's image holds a bitmap.
        AppHost.waitFor("the picture", () -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The centre of the shown bitmap, for example (200, 150) at full size, must be blue,
        // whatever scaling the viewer applied.
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
