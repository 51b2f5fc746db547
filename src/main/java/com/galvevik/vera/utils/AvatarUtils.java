/*
 * Handles picking, cropping, compressing and uploading the user's avatar, uploading a contact's
 * avatar, and resetting the avatar. The host activity starts the picker and forwards its
 * onActivityResult and onRequestPermissionsResult calls here. A picked image goes to a square
 * crop, possibly after a storage permission request. The cropped result is scaled to 512x512,
 * encoded as PNG and posted to the avatar endpoint. The image Uri waiting on a permission answer
 * is kept in a static field between the two callbacks. A successful upload or reset posts
 * AvatarUpdated on the EventBus.
 */
package com.galvevik.vera.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

public class AvatarUtils {

    /**
     * Holds the picked image while the storage permission request is pending. It is read by
     * onRequestPermissionsResult and is not cleared here.
     */
    private static Uri mCropImageUri;

    public static void startPickImageActivity(Context context) {
        // The context must be an Activity, or the cast throws. The picker result arrives in that
        // activity's onActivityResult.
        CropImage.startPickImageActivity((Activity) context);
    }
    
    private static Bitmap compressBitmap(Bitmap bmp){
    	Logger.d("bitmap byte count: "+bmp.getByteCount());
    	// extractThumbnail scales and center-crops to exactly 512x512. A 4000x3000 photo therefore
    	// loses part of its sides and comes out at 512x512.
    	Bitmap rescaled = ThumbnailUtils.extractThumbnail(bmp, 512, 512); 
    	Logger.d("new bitmap byte count: "+rescaled.getByteCount());
    	return rescaled;
    }

    private static byte[] convertImageToBitmap(Context context, Uri imageUri) {
    	Bitmap bitmap;
		try {
			// Any exception while loading the Uri is logged and turned into a null result, which
			// every caller checks.
			bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
		} catch (Exception e) {
			Logger.e(e.getMessage());
			return null;
		}
		
		bitmap = compressBitmap(bitmap);
		
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	// The image is encoded to PNG in memory, and the returned array becomes the request body
    	// of the upload.
    	bitmap.compress(Bitmap.CompressFormat.PNG, 0 , stream);
    	return stream.toByteArray();
    }
    
    public static void uploadContactAvatar(Context context, Contact dataModel, Uri imageUri, RestCallback callback) {    
    	byte[] imageByte = convertImageToBitmap(context, imageUri);
    	
        // On a conversion failure the callback gets an error, as in the null contactId case
        // below.
        if (imageByte == null) {
            Logger.w("Error converting image to bytes !" + imageUri);
            callback.onError(new Exception("Error converting image to bytes"));
            return;
        }
        
        // This check runs after the image has been decoded and scaled, so a missing contact id is
        // reported only after that work.
        if ( dataModel.contactId == null ){
        	Logger.w("Cannot upload contact avatar, contactID is null");
        	callback.onError(new Exception("ContactID is null"));
        	return;
        }

        // build proper rest url
        final String restApiUrl = "/restletrouter/FilesService/avatar/"+dataModel.contactId;

        // do the upload
        RestClient.getInstance().executePostData(context, restApiUrl, null, 
                imageByte, RestClient.BITMAP, callback);        
        
    }

    /**
     * Uploads the current user's avatar. Unlike uploadContactAvatar it takes no caller callback,
     * so failures are only logged and success is announced through AvatarUpdated.
     */
    private static void uploadImage(Context context, Uri imageUri) {
    	byte[] imageByte = convertImageToBitmap(context, imageUri);
    	
        if (imageByte == null) {
            Logger.w("Error converting image to bytes !" + imageUri);
            return;
        }
        
        // The analytics event is logged before the request is sent, so it counts upload attempts
        // rather than successful uploads.
        FirebaseHandler.logAnalytics(context, "photo_upload");

        // build proper rest url
        final String restApiUrl = "/restletrouter/FilesService/avatar";

        // do the upload
        RestClient.getInstance().executePostData(context, restApiUrl, null, 
                imageByte, RestClient.BITMAP, new RestCallback() {
			@Override
			public void onError(Exception e) {
				Logger.e(e.getMessage());
			}			
			@Override
			public void onSuccess(Reader response) {
				Logger.i("picture upload success!");
				// Listeners on the EventBus learn of the new avatar through this event.
				EventBus.getDefault().post(new AvatarUpdated());
			}
		});
    }

    private static void startCropImageActivity(Context context, Uri imageUri)
    {
        // The crop screen is locked to a 1:1 ratio, matching the square thumbnail made before
        // upload.
        CropImage.activity(imageUri)
                .setActivityTitle(context.getString(R.string.crop_menu_title))
                .setFixAspectRatio(true)
                .setAspectRatio(1, 1) 
                .start((Activity)context);
    }

    /**
     * When the READ_EXTERNAL_STORAGE permission request is done, crop the image if granted
     */
    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        // 201 is the request code passed when storage permission is requested in onActivityResult.
        if (requestCode == 201) {
            // Only the first grant result is checked, because exactly one permission is requested.
            // A denial leaves the picked image unused.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(context, mCropImageUri);
            }
        }
    }

    /**
     * When crop is done, upload image if needed
     */
    public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {

        // handle image pick result
        Activity activity = (Activity)context;
        // Picker results and crop results both arrive here and are told apart by request code.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(context, data);

            // check that we have permission to read external storage
            if (CropImage.isReadExternalStoragePermissionsRequired(context, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                // The Uri is stored just before this request, because the permission callback
                // carries no image data.
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        201);
            } else {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(context, imageUri);
            }
        }

        // handle cropping image result
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before the result code is checked, so on a cancelled crop it
            // is fetched but not used.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                uploadImage(context, result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error shows a popup. A cancel, which is neither OK nor the error code,
                // does nothing.
                ErrorManager.showPopup(context, result.getError().getMessage(), null, ErrorManager.ErrorLevel.ERROR);
            }
        }
    }

    /**
     * Deletes the avatar on the server and, on success, posts AvatarUpdated so that listeners
     * reload it. Errors are only logged.
     */
    public static void resetAvatar(Context context) {
        RestClient.getInstance().executeDelete(context.getApplicationContext(),
                "/restletrouter/FilesService/avatar", null, new RestCallback() {
			@Override
			public void onSuccess(Reader response) {
				EventBus.getDefault().post(new AvatarUpdated());
			}
			@Override
			public void onError(Exception e) {
				Logger.e(e.getMessage());
			}
		});
    }

    /**
     * Empty marker event posted after the avatar changes on the server.
     */
    public static class AvatarUpdated {}

 }
