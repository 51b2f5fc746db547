/*
 * Loads and changes a user's caller-ID settings, which are split into a call part and an SMS part
 * and parsed by Gson from a REST config resource. One static instance caches the last parsed
 * result. fetch reuses the cached copy unless forced. A fetch or PUT whose response parses
 * replaces the cache and posts it as a sticky EventBus event, so late subscribers still receive
 * the latest state. Both update methods PUT a small JSON body to the same URL that fetch reads.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

/**
 * Gson fills call and sms by field name, so renaming any field here changes which JSON key it maps
 * to.
 */
public class CallerId {
  public Call call;
  public Sms  sms;

  /**
   * Field initializers act as defaults for keys missing from the JSON, because Gson builds this
   * class through its no-argument constructor.
   */
  public static class Sms {
    public Boolean isSmsCLICustomized = false;
    public String  restUri            = null;
    public Boolean isPilotNumber      = false;
    public Boolean isTechnical        = false;
    public String  smsCallerID        = null;
    public Boolean hideSMSCallerID    = false;
    public String  pstnNumber         = null;
    public String  addressNumber      = null;
    public String  alias              = null;
    public String  smsCallerIDPolicy  = null;
    public String  label              = null;
  }

  /**
   * Unlike in Sms, the Boolean fields here have no initializer and stay null when the JSON omits
   * them, so unboxing them needs a null check.
   */
  public static class Call {
    public Boolean isPilotNumber;
    public Boolean isTechnical;
    public String  callerID           = null;
    public Boolean hideCallerID;
    public String  pstnNumber         = null;
    public String  addressNumber      = null;
    public String  label              = null;
    public String  restUri            = null;
    public String  alias              = null;
    public String  callerIDpolicy;
  }

  /**
   * Shared cache written from the REST callbacks; it stays null until a GET or PUT response has
   * parsed.
   */
  static private CallerId instance = null;

  /**
   * Returns the CallerID URL of the given IUser.
   * @param componentId The id of the IUser
   */
  private static String getCallerIdUrl(String componentId) {
    // For componentId "42" this gives V2_BASE_CONFIG + "IUser/42/CallerID"; GET and PUT both use
    // this URL.
    return ConstsRest.V2_BASE_CONFIG + "IUser/" + componentId + "/CallerID";
  }

  /**
   * With force false and a cached instance, no request is sent and the cached object is posted
   * again.
   */
  public static void fetch(final Context context, String id, boolean force) {
    if (force || instance == null) {
      String fetchUrl = getCallerIdUrl(id);
      RestClient.getInstance().executeGet(context, fetchUrl, null, new RestCallback() {

        @Override
        public void onSuccess(Reader reader) {
          try {
            // Only JsonSyntaxException is caught; on that path the previous instance stays and no
            // event is posted.
            instance = new Gson().fromJson(reader, CallerId.class);
            EventBus.getDefault().postSticky(instance);
          } catch (JsonSyntaxException e) {
            Logger.w("Error Parsing CallerId " + e.getMessage());
          }
        }

        // A failed GET leaves the cache and the sticky event unchanged, so subscribers receive
        // nothing new.
        @Override
        public void onError(Exception e) {
        }

      });
    } else {
      EventBus.getDefault().postSticky(instance);
    }
  }

  public static void hideCallerId(final Context context, String idResource, final boolean hide) {
    // String.valueOf gives bare true or false, so hide=true produces { "call" : { "hideCallerID" :
    // true }}, a valid JSON boolean.
    String body = "{ \"call\" : { \"hideCallerID\" : " + String.valueOf(hide) + " }}";
    final String fetchUrl = getCallerIdUrl(idResource);
    Logger.d("Update callerID URI" + fetchUrl + "Json body " + body);
    RestClient.getInstance().executePut(context, fetchUrl, null, body, new RestCallback() {

      @Override
      public void onSuccess(Reader reader) {
        // The PUT response is taken as the full caller-ID state and replaces the cache.
        instance = new Gson().fromJson(reader, CallerId.class);
        EventBus.getDefault().postSticky(instance);
      }

      @Override
      public void onError(Exception e) {
        // On failure only a warning is logged; the cache and the last sticky event remain as they
        // were.
        Logger.w("Fail on update callerID " + fetchUrl, e);
      }

    });
  }

  public static void updateCallerIDNumber(final Context context, String numberRestUri,
                                          String callerIdRessourceUri) {
    // The URI is placed between quotes by concatenation, so "/n/1" gives { "call" : {
    // "numberRestUri" : "/n/1" }}.
    String body = "{ \"call\" : { \"numberRestUri\" : \"" + numberRestUri + "\" }}";
    final String fetchUrl = getCallerIdUrl(callerIdRessourceUri);
    Logger.d("Update callerID URI" + fetchUrl + "Json body " + body);
    RestClient.getInstance().executePut(context, fetchUrl, null, body, new RestCallback() {

      @Override
      public void onSuccess(Reader reader) {
        instance = new Gson().fromJson(reader, CallerId.class);
        EventBus.getDefault().postSticky(instance);
      }

      @Override
      public void onError(Exception e) {
        Logger.w("Fail on update callerID " + fetchUrl, e);
      }

    });
  }
}
