/*
 * Fetches the list of caller IDs a user may present and posts the result as a sticky EventBus
 * event. The body is read into a string and parsed by Gson. A missing object or items array
 * becomes an empty instance, and null labels become "". A 412 with code ERR_12 posts an empty
 * instance with hasTooMuch set, reason code 0 is ignored, and any other failure shows an error
 * popup.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.R;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class CallerIdsAllowed {
  public class CallerID {
    public String  alias;
    public String  addressNumber;
    public boolean isPilotNumber = false;
    public boolean isTechnical   = false;
    /**
     * The field default is "", and fetch also replaces a null label with "" after parsing.
     */
    public String  label         = "";
    public String  pstnNumber    = null;
    public String  plnNmumber    = null;
    public String  displayNumber = null;
    public String  restUri       = null;
    
    public String toString() {
      // Used through Arrays.toString in the outer toString for log output.
      return "label " + label + "displayNunber " + displayNumber + "restUri " + restUri;
    }
  }
  
  // Ensure we have a non-null value when parsing.
  public CallerID[] items              = new CallerID[0];
  /**
   * Set only on the 412/ERR_12 path of fetch, where items stays empty.
   */
  public boolean    hasTooMuch         = false;
  /**
   * Gson fills this private field from the JSON "count" key; only toString reads it.
   */
  private int       count              = 0;

  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append("count: ").append(count);
    sb.append("hasTooMuch: ").append(hasTooMuch);
    if (items != null && items.length > 0) {
      sb.append(Arrays.toString(items));
    }
    
    return sb.toString();
  }

  public static void fetch(final Context context, String extensionResourceId) {
    String url = ConstsRest.V2_BASE_CONFIG
                 + "IUser/"
                 + extensionResourceId
                 + "/CallerIDsAllowed";
    Logger.d("URL " + url);
    RestClient.getInstance().executeGet(context, url, null, new RestCallback(true) {

      @Override
      public void onSuccess(Reader reader) {
        String string = Strings.getStringFromReader(reader);
        CallerIdsAllowed callerIds = new Gson().fromJson(string, CallerIdsAllowed.class);
        // Post the new object
        if (callerIds == null || callerIds.items == null) {
          // The fallback makes sure subscribers always receive a non-null object with an empty
          // items array.
          callerIds = new CallerIdsAllowed();
        } else {
          for (int i = 0; i < callerIds.items.length; i++) {
            // Turns a null label into "" so that consumers can use label without null checks.
            callerIds.items[i].label = callerIds.items[i].label == null ? "" : callerIds.items[i].label;
          }
        }
        EventBus.getDefault().postSticky(callerIds);
      }

        @Override
      public void onError(Exception e) {
        boolean failed = true;
        if (e instanceof GenericException) {
          GenericException exception = (GenericException) e;
          // Reason code 0 is not treated as a failure: nothing is posted and no popup is shown.
          if (exception.getReasonCode() == 0) {
            // Do nothing
            failed = false;
          } else if (exception.getReasonCode() == 412) {
            // Only a 412 whose getIstraReasonCode is "ERR_12" is handled here; other 412 codes
            // fall through to the popup.
            if (exception.getIstraReasonCode().equals("ERR_12")) {
              CallerIdsAllowed callerIds = new CallerIdsAllowed();
              callerIds.hasTooMuch = true;
              EventBus.getDefault().postSticky(callerIds);
              failed = false;
            }
          }
        }

        if (failed) {
          ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.ERROR);
        }
      }
    });
  }
}
