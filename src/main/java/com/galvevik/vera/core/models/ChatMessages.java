/*
 * Loads one page of a chat thread and sends instant messages. fetchThread first makes sure the
 * realtime listener "ChatThreadDetailL" is installed and then calls getDataChatThread, which GETs
 * the thread page. The parsed page, or an instance marked failedFetch, is posted as a sticky
 * EventBus event. sendIM POSTs a message for the current user's extension and, on success, fetches
 * the first 40 messages of the recipient's thread again. stopThreadRealtime removes the listener.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessages {
  public boolean       failedFetch = false;
  public String        smsCLI      = null;
  public String        threadID    = null;
  public ChatMessage[] items;
  public int           count;
  public int           offset;
  public boolean       chatable    = false;
  public TextMessage.Remote[] remotes; 

  static public void stopThreadRealtime(Context context) {
    App appContext = (App) context.getApplicationContext();
    // The listener is removed under the same name that fetchThread checks, so a later fetchThread
    // adds it again when isListenerReady reports false.
    appContext.getRealtimeListeners().removeListener("ChatThreadDetailL", null);
  }

  static public void fetchThread(final Context context, final String threadId, final int nrResults,
                                 final int offset) {
    Logger.in("Get for detail Chat Thread threadId " + threadId);
    // The listener, the request and its callbacks use the application context from App, not the
    // context that was passed in.
    final Context appContext = App.getAppContext();
    if (context == null) {
      Logger.w("App context is null. Unexpected !");
    } else {
      App app = (App) appContext.getApplicationContext();
      final RealtimeListeners realtimeListeners = app.getRealtimeListeners();
      // When the listener is not ready, the fetch waits for its callback. Success and failure both
      // fetch, and failure leaves listenerName out of the query.
      if (!realtimeListeners.isListenerReady("ChatThreadDetailL")) {
        realtimeListeners.addListener("ChatThreadDetailL", new RealtimeListeners.RTCallback() {
          @Override
          public void realtimeSuccess(String listenerName) {
            getDataChatThread(appContext, threadId, nrResults, offset, true);
          }

          @Override
          public void realtimeFailed(String listenerName, String msg) {
            Logger.w("Cannot install the realtime");
            getDataChatThread(appContext, threadId, nrResults, offset, false);
          }
        });
      } else {
        getDataChatThread(appContext, threadId, nrResults, offset, true);
      }
    }
  }

  static private void getDataChatThread(final Context context, String threadId,
                                        final int nrResults, final int offset, boolean useRealtime) {
    String fetchUrl = ConstsRest.V2_BASE_HISTORY + "ChatThread/" + threadId;
    
    // For offset 0 and nrResults 40 the query holds offset "0" and length "40", plus listenerName
    // when realtime is in use.
    Map<String, String> queries = new HashMap<String, String>();
    queries.put("offset", Integer.toString(offset));
    queries.put("length", Integer.toString(nrResults));
    if (useRealtime) {
      queries.put("listenerName", "ChatThreadDetailL");
    }
    RestClient.getInstance().executeGet(context, fetchUrl, queries, new RestCallback() {

      @Override
      public void onSuccess(Reader reader) {
        Logger.d("Success");
        ChatMessages chatMessages = new Gson().fromJson(reader, ChatMessages.class);
        // The request offset is written into the result, so subscribers can tell which page
        // arrived, whatever offset the JSON carried.
        chatMessages.offset = offset;
        EventBus.getDefault().postSticky(chatMessages);
      }

      @Override
      public void onError(Exception e) {
        Logger.d(e.getMessage());
        // On error an empty instance is posted with failedFetch true and items null.
        ChatMessages chatMessages = new ChatMessages();
        chatMessages.failedFetch = true;
        EventBus.getDefault().postSticky(chatMessages);
      }

    });
  }
  
  /**
   * For ("hi", "c7") this gives {"messageContent":"hi","contactId":"c7"}. JSONObject.put with a
   * null value removes that key instead of writing null.
   */
  static private String buildJsonBody (String messageContent, String contactID) {
    JSONObject params = new JSONObject();
    try {
      params.put("messageContent", messageContent);
      params.put("contactId", contactID);
    } catch (JSONException e) {
      Logger.e(e.getMessage());
    }
    return params.toString();
  }
  
  /**
   * Sending needs a current UserProfile whose extension has an internalAddressID. Without one a
   * warning popup is shown and no request is made.
   */
  static public void sendIM (final Context context, String messageContent, final String contactIDRecipient) {
    UserProfile up = UserProfile.getCurrent();
    if (up != null && up.extension != null 
        && up.extension.internalAddressID != null) {
      String jsonBody = buildJsonBody (messageContent, contactIDRecipient);
      String url = ConstsRest.V2_BASE_MESSAGING 
                   + "SmsChat/" 
                   + up.extension.internalAddressID
                   + "/sendIM";
      
      
      RestClient.getInstance().executePost(context, url, null, jsonBody, new RestCallback() { 
  
          @Override
        public void onSuccess(Reader reader) {
          Logger.d("Success send IM");
          // The recipient's contact id is used as the thread id, and offset 0 with 40 results
          // reloads the page that holds the sent message.
          fetchThread (context, contactIDRecipient, 40, 0);
        }
  
          @Override
        public void onError(Exception e) {
          // A failed send is only logged; no popup is shown and no event is posted.
          Logger.e("Error", e);
        }
      });
    } else {
      Logger.w ("Cannot retreive extension id. This is unexpected");
      ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
      return;
      }
  }
 }
