/*
 * Logs a user into the back end with OkHttp, either against the stored domain or, when none is
 * stored, by posting one login concurrently to every configured base URL. Each asynchronous
 * callback turns its outcome into a DiscoveryBundle kept in a shared field and then calls
 * allChecked. In the single-domain case the bundle is applied at once. In discovery the final
 * decision waits until the counter shows every target has answered. Applying a bundle writes
 * tokens, cookie and two-step data into the session, or sets an additional error code, and then
 * credential state is published. executeWhite renews a session with the stored application token
 * instead of a password.
 */
package com.galvevik.vera.core.rest;

import android.content.Context;
import android.content.Intent;

import com.galvevik.vera.R;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.services.AppUpdateService;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Contain login to back-end functions
 */

public class RestLogin {

  private final String userAgent;
  private final Context context;
  private OkHttpClient okClient;

  /**
   * Counts finished discovery callbacks, success or failure alike, so that allChecked can tell
   * when it has seen the last one out of targetArray.length.
   */
  private AtomicInteger counter = new AtomicInteger();
  /**
   * Written by every callback and read once the decision is made. In discovery only successful or
   * 412 answers replace it, so a later failure cannot erase a platform that already answered.
   */
  private DiscoveryBundle discoveryBundle = null;
  private String[] targetArray = {}; // Initialised only for discovery service, otherwise array not used
  /**
   * Chooses both how callbacks record failures and whether allChecked processes a result at once
   * or waits for all targets.
   */
  private boolean isDiscovery = true;

  RestLogin(OkHttpClient okClient, Context context) {
    this.okClient = okClient;
    this.context = context;
    userAgent = DeviceProperties.getApplicationVersion(this.context);
  }

  /**
   * With no data network a popup is shown and nothing is sent. A stored domain gets a single login
   * with index -1. The stored cookie is sent again only while two-step authentication is pending,
   * so the server can tie the second step to the first.
   */
  void execute(String login, String password, String jsonObject) {
    if (!ConnectivityReceiver.isDataNetworkConnected()) {
      ErrorManager.showPopup(context.getApplicationContext(), R.string.error_dialog_timeout, "", ErrorManager.ErrorLevel.INFO, true);
      return;
    }
    String domain = Domain.getDomain(context);
    if (domain == null) {
      isDiscovery = true;
      discovery(login, password, jsonObject);
    }
    else {
      isDiscovery = false;
      Credentials.SessionCredentials session = new Credentials().getSessionCredentials(context);

      executeConcurrentLogin(domain, login, password, jsonObject, -1, session.isTwoStepsAuthentication() ? session.getCookie() : null);
    }
  }

  /**
   * A null url skips logging, but credentials are still reset and published. A url such as
   * ".../MobileLogin" is logged as "WHITE_LOGIN_.../MobileLogin" to mark a failed token login.
   */
  void logoutOn401(String url) {
    Credentials credentials = new Credentials();

    if (url != null) {
      if (url.contains("Login"))
        url = "WHITE_LOGIN_" + url;
      Throwable t = new Throwable("Response 401 on " + url);
      Logger.e("Session Expired on", t);
      Logger.i("ON 401" + t.getMessage());
    }

    credentials.resetCredentials(context);
    credentials.publishState();
  }

  /**
   * Needs both a stored domain, otherwise the user is treated as logged out, and an application
   * token, otherwise the call is dropped without publishing. A null or empty jsonObject sends an
   * empty body with no media type.
   */
  void executeWhite(Context ctx, String jsonObject) {
    String domain = Domain.getDomain(ctx);
    Credentials credentials = new Credentials();
    Credentials.SessionCredentials session = credentials.getSessionCredentials(ctx);
    if (domain == null) {
      Logger.w("No domain available. This is unexpected. Cannot execute WhiteLogin");
      logoutOn401(null);
      return;
    }

    String token = session.getApplicationToken();
    if (token == null) {
      Logger.w("WhiteLogin cannot be done without token. Discard");
      return;
    }

    String url = domain.concat(ConstsRest.V2_BASE_AUTH + "MobileLogin");
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.addHeader("Accept", "application/json");
    builder.addHeader("X-application", token);
    builder.addHeader("User-Agent", DeviceProperties.formatUserAgent(ctx));
    @SuppressWarnings("ConstantConditions") RequestBody requestBody = jsonObject != null && !jsonObject.isEmpty() ? RequestBody.create(RestClient.JSON, jsonObject) : RequestBody.create(null, new byte[0]);
    builder.method("POST", requestBody);
    Logger.i("Execute WhiteLogin POST " + url);
    okClient.newCall(builder.build()).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Logger.e(e.getMessage());
        // The pending flag is cleared on every failure, so a later renewal can start again.
        session.setWhiteLoginPending(false);
        if (e instanceof SSLPeerUnverifiedException) {
          Logger.w("SSL Error connection");
          // Reset all credentials on certificate error
          credentials.resetCredentials(ctx);
        } else {
          // IO error is reported with the -100 code
          session.setAdditionalErrorCode(-100);
        }

        // Published on both failure branches so listeners see either the reset or the -100 code.
        credentials.publishState();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        String jsonResponse = null;
        ResponseBody body = response.body();
        // The body is read fully and closed before the status is inspected, so every branch below
        // can log or parse jsonResponse.
        if (body != null) {
          try {
            jsonResponse = Strings.getStringFromReader(body.charStream());
          } catch (Exception e) {
            Logger.e("NO body ", e);
          }
          body.close();
        }

        if (response.isSuccessful()) {
          Logger.i("whiteLogin response " + response.code() + " " + response.request().url());
          // Takes a single Set-Cookie value, whereas executeConcurrentLogin joins all of them.
          String cookie = response.header("Set-Cookie");
          String xApplicationToken = response.header("X-application");
          String xRefreshToken = response.header("X-Refresh-Token");
          Logger.d("Cookie: " + (cookie != null) + " token/refreshToken " + (xApplicationToken != null) + " " + (xRefreshToken != null));
          // Index -1 and isLoginByUser false mark a token renewal. simpleCheck then stores the
          // tokens and the capabilities from the body.
          discoveryBundle = new DiscoveryBundle(domain, response.code(), xApplicationToken, xRefreshToken, cookie, jsonResponse, -1, false);
          simpleCheck();
        } else if (response.code() == 401 || response.code() == 403) {
          Logger.i("whiteLogin response " + response.code() + " " + jsonResponse);
          logoutOn401(response.request().url().toString());
        } else if (RestKeepAlive.start(response.code(), jsonResponse, ctx, true)) {
          Logger.i("RCV " + response.code() + " Start keepalive");
          credentials.publishState();
        } else { // Unexpected error
          Logger.w("Unexpected whiteLogin response "+ response.code() + " " + jsonResponse);
          // Stored as a failure, so simpleCheck maps the status code to an additional error code.
          discoveryBundle = new DiscoveryBundle(domain, response.code(), jsonResponse, -1, false);
          simpleCheck();
        }
      }
    });
  }

  /**
   * Sends one login per entry of RestTarget.BASE_URL, passing its position as the index. The
   * counter must reach the array length before allChecked decides, so a one-entry list decides on
   * its first answer.
   */
  private void discovery(String login, String password, String jsonObject) {
    targetArray = RestTarget.BASE_URL;

    Logger.i("Execute discovery login. List Target platform Flavor  examplebrand");
    for (int i = 0; i < targetArray.length; i++) {
      executeConcurrentLogin(targetArray[i], login, password, jsonObject, i, null);
    }
  }

  /**
   * Gson target for the body of a 412 response. Fields missing from the JSON keep these defaults,
   * so the mechanism falls back to "other".
   */
  private class TwoStep {
    String mechanism2stepAuth = "other";
    String ussdPattern = null;
    String token = null;
  }

  /**
   * Applies discoveryBundle and, for a failure, maps the HTTP status to an additional error code.
   * For example 503 becomes 50300, 0 (a connection error) becomes Integer.MIN_VALUE, and 401 uses
   * the server reason. Statuses not listed become 40102. A null bundle only publishes.
   */
  private void simpleCheck() {
    Credentials credentials = new Credentials();
    if (discoveryBundle != null) {
      setupCredentials(discoveryBundle);
      if (!discoveryBundle.isSuccess) {
        Credentials.SessionCredentials session = credentials.getSessionCredentials(context);
		switch (discoveryBundle.httpStatusCode) {
		  case 401:
			session.setAdditionalErrorCode(retrieveServerCode(discoveryBundle.jsonResponse));
			break;
		  case 503:
			session.setAdditionalErrorCode(50300);
			break;
		  case 0:
			session.setAdditionalErrorCode(Integer.MIN_VALUE);
			break;
		  case 403:
			session.setAdditionalErrorCode(40300);
			break;
		  case 409:
			session.setAdditionalErrorCode(40900);
			break;
		  case 495:
			session.setAdditionalErrorCode(49500);
			break;
		  default:
			session.setAdditionalErrorCode(40102);
			break;
		}
      }
    }
    credentials.publishState();
  }

  /**
   * Gets the reason code from the 401 body through GenericException. A null or unknown reason
   * gives 40102. Several reasons share 40103, and "ROUTER_ERR_1_ACCOUNT_LOCKED" gives 40106.
   */
  private int retrieveServerCode(String jsonResponse) {
    GenericException exception = new GenericException(401, jsonResponse);
    String errorString = exception.getIstraReasonCode();
    if (errorString == null)
      return 40102;

    switch (errorString) {
      case "ERR_1_LOGIN_IMSI_MISMATCH":
        return 40103;
      case "ERR_1_LOGIN_PLMN_MISMATCH":
        return 40104;
      case "ERR_1_LOGIN_CREATION_ERROR":
      case "ERR_1_LOGIN_CREATION_NOT_ALLOWED":
        return 40105;
      case "ERR_LOGIN_NO_USSD":
        return 40103;
      case "ROUTER_ERR_1_ACCOUNT_LOCKED":
        return 40106;
      case "ROUTER_ERR_1_LOGIN_VALIDATION_ERROR":
         return 40103;
      default:
        return 40102;
    }
  }

  /**
   * Immutable outcome of one login attempt. The constructor used fixes isSuccess. The success form
   * is also used for 412, so isSuccess means tokens were returned even when a second step is still
   * pending.
   */
  private class DiscoveryBundle {

    final String xApplicationToken;
    final String xRefreshToken;
    final String cookie;
    final String platform;
    final String jsonResponse;
    final int index;
    final int httpStatusCode;
    final boolean isSuccess;
    final boolean isLoginByUser;

    DiscoveryBundle(String platform, int httpStatusCode, String xApplicationToken, String xRefreshToken, String cookie, String jsonResponse, int index, boolean isLoginByUser) {
      this.platform = platform;
      this.httpStatusCode = httpStatusCode;
      this.xApplicationToken = xApplicationToken;
      this.xRefreshToken = xRefreshToken;
      this.cookie = cookie;
      this.index = index;
      this.jsonResponse = jsonResponse;
      isSuccess = true;
      this.isLoginByUser = isLoginByUser;
    }

    DiscoveryBundle(String platform, int httpStatusCode, String jsonResponse, int index, boolean isLoginByUser) {
      this.platform = platform;
      this.httpStatusCode = httpStatusCode;
      xApplicationToken = null;
      xRefreshToken = null;
      cookie = null;
      this.index = index;
      this.jsonResponse = jsonResponse;
      isSuccess = false;
      this.isLoginByUser = isLoginByUser;
    }
  }

  /**
   * With three targets, counts 1 and 2 return early and count 3 decides. A successful bundle
   * stores its platform as the domain, so later calls to execute skip discovery. Otherwise 40102
   * is set, as if the server had answered 401.
   */
  private void allChecked() {
    if (!isDiscovery) {
      simpleCheck();
      return;
    }

    Credentials credentials = new Credentials();
    int count = counter.incrementAndGet();
    Logger.d("Discovery plateforms counter " + count + "/ " + targetArray.length);
    if (count < targetArray.length) {
      return;
    }

    if (discoveryBundle != null && discoveryBundle.isSuccess) {
      Logger.i("Discovery plateforms OK is :  " + discoveryBundle.platform);
      Domain.storeDomain(context, discoveryBundle.platform);
      setupCredentials(discoveryBundle);
    } else {
      Logger.i("Discovery. No target platform found. Generate 401 response");
      Credentials.SessionCredentials session = credentials.getSessionCredentials(context);
      session.setAdditionalErrorCode(40102);
    }
    credentials.publishState();
  }

  /**
   * The user name is sent as "ENDUSER:" plus login, so login "abc" authenticates as "ENDUSER:abc".
   * X-application is the fixed value "mobileApi" because no token exists yet.
   */
  private void executeConcurrentLogin(String platform, String login, String password, String jsonObject, int index, String prevCookie) {
    Request.Builder builder = new Request.Builder();

    RequestBody requestBody = RequestBody.create(null, new byte[0]);
    String urlLogin = platform.concat(ConstsRest.V2_BASE_AUTH + "MobileLogin");
    builder.url(urlLogin);
    builder.addHeader("Authorization", okhttp3.Credentials.basic("ENDUSER:" + login, password));
    builder.addHeader("Accept", "application/json, text/plain, */*");
    builder.addHeader("X-application", "mobileApi");

    builder.addHeader("User-Agent", DeviceProperties.formatUserAgent(context));

    // Carries the first step's session cookie when a two-step login is being completed.
    if (prevCookie != null) {
      builder.addHeader("Cookie", prevCookie);
    }
    // if json exist - create json else create RequestBody only
    if (jsonObject != null) {
      // Content-Type is set again explicitly alongside the body's media type.
      requestBody = RequestBody.create(RestClient.JSON, jsonObject);
      builder.addHeader("Content-Type", "application/json");
    }

    builder.method("POST", requestBody);
    Logger.d("Execute Loggin " + urlLogin + " cookie 2 steps : " + (prevCookie != null));

    Call call = okClient.newCall(builder.build());

    Callback callback = new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // In discovery a failure leaves the bundle alone, so another platform's success survives.
        // In the single-domain case 495 or 0 lets simpleCheck choose the error code.
        if (!isDiscovery) {
          // Status 0 on connection error, 495 on certificate error
          int httpCode = (e instanceof SSLPeerUnverifiedException) ?  495 : 0;
          Logger.d("RCV Failure " + httpCode + " " + e.getClass());
          discoveryBundle = new DiscoveryBundle(platform, httpCode, null, index, true);
        }
        Logger.i("RCV Failure aptempt loginByUser to " + urlLogin);
        Logger.e(e.getMessage());
        // Each callback path ends in allChecked, which the discovery counter needs in order to
        // reach the target count.
        allChecked();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        Logger.i("RCV response loginByUser HttpStatus code " + response.code() + " form platform " + platform);
        ResponseBody
                body = response.body();
        String jsonResponse = null;
        try {
          jsonResponse = Strings.getStringFromReader(body.charStream());
        } catch (Exception e) {
          Logger.e("NO body ", e);
        }

        // 412 is kept like a success: the server is asking for a second step, and the cookie and
        // tokens must be saved for it.
        if (response.isSuccessful() || response.code() == 412) {
          String cookie = "";
          // Each Set-Cookie is cut to its name=value part and the parts are joined with "; ". For
          // example, "a=1; Path=/" and "b=2; HttpOnly" become "a=1; b=2".
          for (String header : response.headers("Set-Cookie")) {
            Logger.d("Cookie List " + header.split("=")[0]);
            String newCookie = header.split(";")[0];
            if (!cookie.isEmpty())
              cookie = cookie.concat("; ");
            cookie = cookie.concat(newCookie);
          }

          String xApplicationToken = response.header("X-application");
          String xRefreshToken = response.header("X-Refresh-Token");
          Logger.d("Cookie: " + !cookie.isEmpty() + " token/refreshToken " + (xApplicationToken != null) + " " + (xRefreshToken != null));
          discoveryBundle = new DiscoveryBundle(platform, response.code(), xApplicationToken, xRefreshToken, cookie, jsonResponse, index, true);
        } else if (!isDiscovery) {
          discoveryBundle = new DiscoveryBundle(platform, response.code(), jsonResponse, index, true);
        }

        // Closed before allChecked, which may take time storing credentials.
        body.close();
        allChecked();
      }
    };

    call.enqueue(callback);
  }

  /**
   * Only the non-412 success branch saves the session and the softphone credentials, records the
   * capabilities and asks for a storage update. A null cookie keeps the one stored before.
   * Failures reset credentials only for 401, 403 and 409.
   */
  private void setupCredentials(DiscoveryBundle bundle) {
    Credentials credentials = new Credentials();
    Credentials.SessionCredentials session = credentials.getSessionCredentials(context);
    if (bundle.isSuccess) {
      session.setApplicationToken(bundle.xApplicationToken);
      session.setRefreshToken(bundle.xRefreshToken);

      if (bundle.cookie != null) {
        session.setCookie(bundle.cookie);
      }

      if(bundle.httpStatusCode == 412) {
        session.setTwoStepsAuthentication(true);
        // Reads the second-step mechanism, the USSD pattern and the token from the 412 body.
        TwoStep json = new Gson().fromJson(bundle.jsonResponse, TwoStep.class);
        session.setMechanism2stepAuth(json.mechanism2stepAuth);
        session.setUssdPattern(json.ussdPattern);
        session.setUssdToken(json.token);
        session.setAdditionalErrorCode(-1);
      } else {
        session.setTwoStepsAuthentication(false);
        session.setMechanism2stepAuth(null);
        session.setUssdToken(null);
        session.setUssdPattern(null);

        credentials.saveSessionCredentials(context, session);
        credentials.saveSoftphoneCredentials(context, bundle.jsonResponse);
        ApplicationCapabilities capabilities = new ApplicationCapabilities(context);
        capabilities.saveServerCapabilities(bundle.jsonResponse);

        // Passes the login body to AppUpdateService with the "updatestorage" flag so that it
        // refreshes stored data in the background.
        Intent updateStorageIntent = new Intent(context, AppUpdateService.class);
        updateStorageIntent.putExtra("updatestorage", true);
        updateStorageIntent.putExtra("json", bundle.jsonResponse);
        AppUpdateService.enqueueWork(context, updateStorageIntent);
        session.setAdditionalErrorCode(-1);
      }
    } else if (bundle.httpStatusCode == 401 || bundle.httpStatusCode == 403 || bundle.httpStatusCode == 409){
      credentials.resetCredentials(context);
    }
  }

}
