/*
 * Follows a photo from the room's image button to an image row. The test answers the picker with a
 * 300 by 200 PNG and runs the cropper on it. The cropper's result is handed back to the room. The
 * upload must arrive as one m.image message whose media decodes at the original size. The room
 * then shows one image row with a loaded bitmap. The activity results are delivered by hand
 * through the shadow, in the order the room starts its requests.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.server.matrix.Homeserver;

/** Job 124: a photo picked in a room goes through the cropper, is uploaded, sent as an image and shown as an image row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job124SendPhotoTest {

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
    public void aPickedPhotoIsCroppedUploadedAndShownAsAnImage() throws Exception {
        Homeserver hs = ChatHost.homeserver(host);
        String design = hs.createRoom("Design", "Screens", null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        MtrxRoomMessagesActivity room = ChatHost.openRoom(ChatHost.openChat(host), "Design");

        // The button starts a chooser for a result; the real request sits in its EXTRA_INTENT and
        // must ask for any image through ACTION_GET_CONTENT.
        room.findViewById(R.id.button_image).performClick();
        IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        Intent asked = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        // A 300 by 200 red PNG is written to the cache dir so a file URI can be returned as the
        // picked photo.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(room.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the pick result to the room as if the chooser had returned it; the room must
        // then start the cropper.
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        IntentForResult crop = shadowOf(room).getNextStartedActivityForResult();
        // The cropper request must carry the library's crop request code for the room to accept
        // its result.
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // Only create is run; the test waits until the cropper finishes by itself, then passes its
        // result code and intent back to the room.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        AppHost.waitFor("the crop", cropper::isFinishing);
        shadowOf(room).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Polls until the server holds exactly one message, the image.
        AppHost.waitFor("the image on the server", () -> hs.messageContents(design).size() == 1);
        JsonObject sent = hs.messageContents(design).get(0);
        assertEquals("m.image", sent.get("msgtype").getAsString());
        // The uploaded bytes are fetched by the message's url and decoded; 300 by 200 shows the
        // photo kept its full size through the crop.
        byte[] uploaded = hs.media(sent.get("url").getAsString());
        Bitmap image = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(300, image.getWidth());
        assertEquals(200, image.getHeight());
        // One image row whose ImageView holds a BitmapDrawable, so the picture has loaded into the
        // row.
        AppHost.waitFor("the image row", () -> ChatHost.inRows(room, R.id.message_image).size() == 1
                && ((ImageView) ChatHost.inRows(room, R.id.message_image).get(0)).getDrawable() instanceof BitmapDrawable);
    }
}
