/*
 * Changes the avatar from start to finish. A click on the profile card's update button starts the
 * image chooser for a result. The test answers the chooser with a red PNG it wrote itself, then
 * hands the crop request to a real cropper activity and passes that activity's result back to the
 * card. It then waits for the upload in the fake server's request log and for a photo address on
 * the current profile, downloads that address and checks the picture's colour. Native graphics
 * mode makes the PNG encoding and decoding produce real pixels.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.ProfileActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 96: from my profile card I pick a picture, the cropper squares it and the app uploads it:
 * my profile then carries the new photo, which the platform serves as the picture I picked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job096ChangeMyPhotoTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void aPickedPictureIsCroppedAndUploaded() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        ProfileActivity card = Job095MyProfileCardTest.openMyProfile(main);

        card.findViewById(R.id.avatar_update_button_container).performClick();
        // The shadow records activities started for a result. The first one after the click must
        // carry the cropper library's chooser request code, and its intent is reused below so the
        // answer matches that request.
        ShadowActivity.IntentForResult chooser = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, chooser.requestCode);
        // A uniform 600 × 400 red picture. It is wider than tall, so the square crop has to cut
        // it, and because every pixel is red the outcome can be checked by colour alone.
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File picked = new File(card.getCacheDir(), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the chooser with the written file's Uri as the result data; after that the card
        // must start a second request, for the crop.
        shadowOf(card).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult cropping = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, cropping.requestCode);
        // The crop activity is built from the card's own crop intent. The test waits until it
        // finishes on its own, then reads the result code and data it left on its shadow and
        // delivers them to the card.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).create().get();
        AppHost.waitFor("the crop", crop::isFinishing);
        shadowOf(card).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // Each logged request reads as method, path, arrow and status, so the prefix ending in "->
        // 2" accepts any 2xx answer to the avatar POST.
        AppHost.waitFor("the upload", () -> host.server.requests().stream()
                .anyMatch(r -> r.startsWith("POST /restletrouter/FilesService/avatar -> 2")));
        AppHost.waitFor("my new photo", () -> UserProfile.getCurrent().extension.urlPhoto != null);
        // The middle pixel is red only if the address serves the uploaded picture, whatever part
        // of it the crop kept.
        Bitmap photo = download(UserProfile.getCurrent().extension.urlPhoto);
        assertEquals(Color.RED, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
    }

    /** The picture the platform serves at that address. */
    static Bitmap download(String url) throws Exception {
        // Opens a plain stream on the served address and decodes it with BitmapFactory;
        // try-with-resources closes the stream once decoding returns.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
