/*
 * Sends authenticated HTTP requests through one shared OkHttpClient that has 25-second timeouts
 * and certificate pins taken from RestTarget.PIN_CERTIFICATES. Each request method first runs
 * checkAuthentication, then asks RestKeepAlive whether the server may be contacted. It then
 * prefixes the stored domain to the path with normalizeURL, appends query parameters, adds the
 * session headers and enqueues the call asynchronously. A non-2xx response goes to handleError: a
 * 401 is handed to RestLogin, a server-outage code starts the keepalive loop, and any other status
 * is reported to the callback as a GenericException. Transport failures either post an
 * AuthenticationException when pinning fails or start the keepalive loop.
 */
package com.galvevik.vera.core.rest;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public class RestClient {

    public static final String	HEADER_KEY_USER_AGENT		= "User-Agent";
    public static final String	HEADER_KEY_XAPP			    = "X-application";
    public static final String	HEADER_KEY_ACCEPT			= "Accept";

    public static final MediaType BITMAP = MediaType.parse("image/png");
    /**
     * Media type of the JSON bodies that executeUpdate sends when its data string is non-empty.
     */
    static final MediaType JSON			= MediaType.parse("application/json; charset=utf-8");
    static final String	HEADER_KEY_REFRESH_TOKEN	= "X-Refresh-Token";

    /**
     * Sent as the Accept header on every request built by addHeaders.
     */
    static final String	H_ACCEPT_VALUE				= "application/json, text/plain, */*";
    static final String	HEADER_KEY_CONTENT_TYPE		= "Content-Type";
    static final String	HEADER_KEY_COOKIE			= "Cookie";

    /**
     * Seconds, applied separately to connect, read and write, so a call stalled in any one of
     * these phases fails after 25 seconds.
     */
    static final long	    TIMEOUT					= 25;

    /**
     * Created eagerly, so the pinned client exists as soon as the class is loaded.
     */
    private static RestClient instance = new RestClient();

    public static RestClient getInstance()
    {
        return instance;
    }

    /**
     * Turns the current thread's stack trace into one string and accepts the replacement only if
     * some frame mentions "androidx.test."; otherwise it throws and leaves the current instance in
     * place.
     */
    public static void setInstance ( final RestClient instance ) throws InvalidClassException {
        // ONLY EXTERNAL TEST SUITE SHOULD BE COMING HERE
        if(!Arrays.toString(Thread.currentThread().getStackTrace()).contains("androidx.test."))
            throw new InvalidClassException("RestClient.setInstance is only intended for unit testing!");
        RestClient.instance = instance;
    }

    /**
     * The one client for the app, also handed to RestLogin and to RestKeepAlive through
     * getOkClient, so those requests get the same pins and timeouts.
     */
    private OkHttpClient okClient;

    private RestClient()
    {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS);

        // Each host key in the map receives one pin per array entry; OkHttp then accepts a
        // connection to that host only if its certificate chain matches at least one of those
        // pins.
        CertificatePinner.Builder pinBuilder = new CertificatePinner.Builder();
        Map<String, String[]> pinCertificates = RestTarget.PIN_CERTIFICATES;
        for (Map.Entry<String, String[]> e : pinCertificates.entrySet()) {
            for (String s : e.getValue()) {
                pinBuilder = pinBuilder.add(e.getKey(), s);
            }
        }
        CertificatePinner certificatePinner = pinBuilder.build();
        builder.certificatePinner(certificatePinner);

        okClient = builder.build();
    }

    /**
     * GETs path with queries and, on a 2xx response that has a body, passes the body as a Reader
     * to callback.onSuccess; OkHttp runs these callbacks on its own dispatcher thread.
     */
    public void executeGet ( final Context context, final String path, final Map<String, String> queries, final RestCallback callback )
    {
        // Before anything Check Authentication
        if ( !checkAuthentication(callback) ) {
            Logger.w("Not autenticated. This is unexptected. Cannot execute Get "+path);
            return;
        }

        // Returns false, after showing a popup, when there is no data network or a keepalive loop
        // is pending; the callback then gets GenericException(0, "Timeout").
        if ( !RestKeepAlive.checkServerOnLineAndDisplay() ) {
            callback.onError(new GenericException(0, "Timeout"));
            return;
        }

        // Domain plus path, then each query entry appended; for example a domain D, a path P and
        // queries {a=1} give D+P+"?a=1".
        final HttpUrl.Builder httpBuilder = addQueries(HttpUrl.parse(normalizeURL(App.getAppContext(), path)).newBuilder(), queries);

        final Request.Builder reqBuilder = new Request.Builder();

        final HttpUrl finalURL = httpBuilder.build();
        reqBuilder.url(finalURL);
        final Request.Builder finalReqBuilder = addHeaders(reqBuilder, false);

        Logger.i("Execute GET " + finalURL);
        okClient.newCall(finalReqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure ( final Call call, final IOException e )
            {
                Logger.w("RCV on Failure " + path + "  " + e.getMessage());
                // OkHttp raises SSLPeerUnverifiedException when the pinner rejects the server
                // chain; that case is posted as AuthenticationException(495) on the default
                // EventBus. Any other I/O failure starts keepalive polling. The callback is called
                // in neither branch.
                if (e instanceof SSLPeerUnverifiedException) {
                    EventBus.getDefault().post(new AuthenticationException(495));
                } else {
                    RestKeepAlive.start();
                }
            }

            @Override
            public void onResponse ( final Call call, final Response responseo )
            {
                ResponseBody responseBody = responseo.body();

                if (responseo.isSuccessful() && null != responseBody) {
                    try
                    {
                        // onSuccess runs synchronously and must finish reading the Reader before
                        // the body is closed below.
                        if (responseBody.charStream() != null)
                            callback.onSuccess(responseBody.charStream());
                        else
                            callback.onError(new GenericException(0, "Timeout"));
                    } catch ( final Exception e )
                    {
                        // Errors raised while reading, or thrown by the callback itself, are only
                        // logged; onError is not called.
                        Logger.w("Error reading responsepath" + e.getMessage());
                    }
                } else
                {
                    Logger.w("RCV Unsuccessfull response " + path + " " + responseo.code());

                    // handleError reads and closes the error body itself.
                    handleError(callback, responseo);
                }

                if ( null != responseBody )
                    responseBody.close();
            }
        });
    }

    /**
     * Same checks and URL building as executeGet, but the whole body is delivered as a byte array;
     * a non-empty contentType is sent as the Content-Type header.
     */
    public void executeGetData ( final Context context, final String path, final Map<String, String> queries, String contentType, final RestDataCallback callback )
    {
        // Before anything Check Authentication
        if ( !checkAuthentication(callback) ) {
            Logger.w("Not logged Cannot execute Get "+path);
            return;
        }

        if ( !RestKeepAlive.checkServerOnLineAndDisplay() ) {
            callback.onError(new GenericException(0, "Timeout"));
            return;
        }

        final HttpUrl.Builder httpBuilder = addQueries(HttpUrl.parse(normalizeURL(context, path)).newBuilder(), queries);
        final Request.Builder reqBuilder = new Request.Builder();

        final HttpUrl finalURL = httpBuilder.build();
        reqBuilder.url(finalURL);

        final Request.Builder finalReqBuilder = addHeaders(reqBuilder, false, contentType);

        Logger.d("Execute GET " + finalURL);
        okClient.newCall(finalReqBuilder.build()).enqueue(new Callback()
        {
            @Override
            public void onFailure ( final Call call, final IOException e )
            {
                // Unlike executeGet, a non-pinning failure here goes to callback.onError and does
                // not start keepalive.
                if (e instanceof SSLPeerUnverifiedException) {
                    EventBus.getDefault().post(new AuthenticationException(495));
                } else {
                    callback.onError(e);
                }
           }

            @Override
            public void onResponse ( final Call call, final Response responseo ) throws IOException
            {
                ResponseBody responseBody = responseo.body();
                // bytes() loads the entire body into memory before onSuccess runs.
                if ( responseo.isSuccessful() )
                    callback.onSuccess(responseBody.bytes());
                else
                    handleError(callback, responseo);
                responseBody.close();
            }
        });
    }

    /**
     * POSTs a multipart form with a single part named fieldName, carrying the file at filePath
     * under filename as audio/mp4; the server's reply goes to callback.onSuccess as a Reader.
     */
    public void uploadAudioFile(final Context context, final String path, final String fieldName,
                                final String filePath, final String filename, final RestCallback callback)
    {
        // Before anything Check Authentication
        if ( !checkAuthentication(callback) ) {
            Logger.w("Not logged. Cannot execute upload audio file"+filePath);
            return;
        }
        if ( !RestKeepAlive.checkServerOnLineAndDisplay() ) {
            callback.onError(new GenericException(0, "Timeout"));
            return;
        }

        final File file = new File(filePath);

        final MediaType dataMediaType = MediaType.parse("audio/mp4");
        // The file body is read only when OkHttp writes the request, so an unreadable file
        // surfaces as an IOException in onFailure rather than here.
        final MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(fieldName, filename, RequestBody.create(dataMediaType, file)).build();

        final String url = normalizeURL(App.getAppContext(), path);

        HttpUrl.Builder httpBuilder = null;
        // HttpUrl.parse returns null for a malformed URL; that case is reported through onError
        // instead of failing on newBuilder().
        HttpUrl httpurl = HttpUrl.parse(url);
        if (null != httpurl)
            httpBuilder = addQueries(httpurl.newBuilder(), null);
        else {
            Logger.w("Malformed url. cannot execute.");
            callback.onError(new Exception("Malformed URL. Internal error"));
            return;
        }

        final Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(httpBuilder.build());
        final Request.Builder finalReqBuilder = addHeaders(reqBuilder, false).method("POST", body);

        Logger.i("Execute POST finalURL" + filePath);
        okClient.newCall(finalReqBuilder.build()).enqueue(new Callback()
        {
            @Override
            public void onFailure ( final Call call, final IOException e )
            {
                if (e instanceof SSLPeerUnverifiedException) {
                    EventBus.getDefault().post(new AuthenticationException(495));
                } else {
                    RestKeepAlive.start();
                }
            }

            @Override
            public void onResponse ( final Call call, final Response responseo ) throws IOException
            {
                final ResponseBody responseBody = responseo.body();

                if ( responseo.isSuccessful() )
                {
                    final Reader reader = responseBody.charStream();
                    callback.onSuccess(reader);
                }
                else
                    handleError(callback, responseo);

                responseBody.close();
            }
        });
    }

    /**
     * Package-visible so RestKeepAlive can build its polling request with the same session
     * headers.
     */
    Request.Builder addHeaders ( final Request.Builder builder, final boolean addjsoncontent )
    {
        return addHeaders(builder, addjsoncontent, null);
    }

    /**
     * Reads the session credentials afresh on each call. It adds Accept, X-application and Cookie
     * (only with a token, and Cookie only when non-empty), and User-Agent. An explicit contentType
     * wins over the JSON flag; for example, with contentType null and addjsoncontent false, no
     * Content-Type header is added and a body's own media type is used.
     */
    private Request.Builder addHeaders ( final Request.Builder builder, final boolean addjsoncontent, String contentType)
    {
        final Context context = App.getAppContext();
        Credentials.SessionCredentials sessionCredentials = new Credentials().getSessionCredentials(context);

        // addHeader appends rather than replaces, so passing the same builder through twice would
        // duplicate headers.
        builder.addHeader(HEADER_KEY_ACCEPT, H_ACCEPT_VALUE);
        if (!TextUtils.isEmpty(sessionCredentials.getApplicationToken())) {
            builder.addHeader(HEADER_KEY_XAPP, sessionCredentials.getApplicationToken());
            if ( !TextUtils.isEmpty(sessionCredentials.getCookie()) )
                builder.addHeader(HEADER_KEY_COOKIE, sessionCredentials.getCookie());
        } else
            Logger.e("No token available. Discard header xapp");

        builder.addHeader(HEADER_KEY_USER_AGENT, DeviceProperties.formatUserAgent(context));

        if (contentType != null && contentType.length() > 0) {
            builder.addHeader(HEADER_KEY_CONTENT_TYPE, contentType);
        } else {
            if ( addjsoncontent )
                builder.addHeader(HEADER_KEY_CONTENT_TYPE, "application/json");
        }

        return builder;
    }

    /**
     * Adds each map entry in the map's iteration order, with OkHttp encoding keys and values; a
     * null or empty map leaves the builder untouched.
     */
    private HttpUrl.Builder addQueries ( final HttpUrl.Builder builder, final Map<String, String> queries )
    {
        if (null != queries && !queries.isEmpty())
        {
            for ( final Map.Entry<String, String> entry : queries.entrySet() )
                builder.addQueryParameter(entry.getKey(), entry.getValue());
        }

        return builder;
    }

    //Check Authentication
    private boolean checkAuthentication(final ErrorHandler handler)
    {
        // Returns true only when a domain is stored and the session is logged in. With no domain
        // it resets the credentials, calls handler.onError and returns false. When the session is
        // not logged in it only publishes the credential state, and the handler is not called.
        Credentials c = new Credentials();

        final Context context = App.getAppContext();

        if (!Domain.hasDomain(context)) {
            Logger.w("No domain available. This is unexptected. Cannot Send requests");
            c.resetCredentials(context);
            handler.onError(new Exception("Malformed URL. Internal error"));
            return false;
        }

        Credentials.SessionCredentials sessionCredentials = c.getSessionCredentials(context);
        if (!sessionCredentials.isLogged()) {
            Logger.w("User not logged. credentials missing. move out.");
            c.publishState();
            return false;
        }

        return true;
    }

    /**
     * Sends data as a single form part named "avatar" with the file name "starshooting.png" and
     * the given media type, using the given HTTP method.
     */
    private void executeUpdateMultiPart(String method, Context context, String path, Map<String, String> queries, byte[] data, MediaType dataMediaType, final RestCallback callback) {
        // Before anything Check Authentication
        if (!checkAuthentication(callback)) {
            Logger.w("Not logged Cannot execute " + method + " " + path);
            return;
        }

        // Uses isServerOnline, which shows no popup, unlike the other request methods; the
        // callback gets "TimeoutException" instead.
        if ( !RestKeepAlive.isServerOnline() ) {
            Logger.w("Server offLine. Cannot execute Get "+path);
            callback.onError(new GenericException(0,"TimeoutException"));
            return;
        }

        final String url = normalizeURL(App.getAppContext(), path);

        HttpUrl.Builder httpBuilder = null;
        HttpUrl httpurl = HttpUrl.parse(url);
        if (null != httpurl)
            httpBuilder = addQueries(httpurl.newBuilder(), queries);
        else {
            Logger.w("Malformed url. cannot execute.");
            callback.onError(new Exception("Malformed URL. Internal error"));
            return;
        }

        final MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("avatar", "starshooting.png", RequestBody.create(dataMediaType, data)).build();
        final Request.Builder reqBuilder = new Request.Builder();

        final HttpUrl finalURL = httpBuilder.build();
        reqBuilder.url(finalURL);

        final Request.Builder finalReqBuilder = addHeaders(reqBuilder, false).method(method, body);

        Logger.d("Execute " + method + " " + finalURL);
        okClient.newCall(finalReqBuilder.build()).enqueue(new Callback()
        {
            @Override
            public void onFailure ( final Call call, final IOException e )
            {
                if (e instanceof SSLPeerUnverifiedException) {
                    EventBus.getDefault().post(new AuthenticationException(495));
                } else {
                    RestKeepAlive.start();
                }
            }

            @Override
            public void onResponse ( final Call call, final Response responseo ) throws IOException
            {
                final ResponseBody responseBody = responseo.body();

                if ( responseo.isSuccessful() )
                {
                    final Reader reader = responseBody.charStream();
                    callback.onSuccess(reader);
                }
                else
                    handleError(callback, responseo);

                responseBody.close();
            }
        });
    }

    /**
     * Shared by executeDelete, executePut and executePost; it sends data as a JSON body and passes
     * the reply to callback.onSuccess as a Reader.
     */
    private void executeUpdate(String method, Context context, String path, Map<String, String> queries, String data, final RestCallback callback) {

        // Before anything Check Authentication
        if (!checkAuthentication(callback)) {
            Logger.w("Not logged Cannot execute " + method + " " + path);
            return;
        }

        if ( !RestKeepAlive.checkServerOnLineAndDisplay() ) {
            callback.onError(new GenericException(0, "Timeout"));
            return;
        }

        final String url = normalizeURL(App.getAppContext(), path);

        HttpUrl.Builder httpBuilder = null;
        HttpUrl httpurl = HttpUrl.parse(url);
        if (null != httpurl)
            httpBuilder = addQueries(httpurl.newBuilder(), queries);
        else {
            Logger.w("Malformed url. cannot execute.");
            callback.onError(new Exception("Malformed URL. Internal error"));
            return;
        }

        final Request.Builder reqBuilder = new Request.Builder();
        HttpUrl finalURL = httpBuilder.build();
        reqBuilder.url(finalURL);

        // OkHttp refuses a POST or PUT without a body, so a null or empty data string is sent as
        // an empty body with no media type.
        final Request.Builder finalReqBuilder = addHeaders(reqBuilder, false).method(method, (null != data && !data.isEmpty()) ? RequestBody.create(JSON, data) : RequestBody.create(null, new byte[0]));

        // The body is deliberately kept out of the log.
        Logger.i("Execute " + method + " " + finalURL + " Body XXX");
        okClient.newCall(finalReqBuilder.build()).enqueue(new Callback()
        {
            @Override
            public void onFailure ( final Call call, final IOException e )
            {
                if (e instanceof SSLPeerUnverifiedException) {
                    EventBus.getDefault().post(new AuthenticationException(495));
                } else {
                    RestKeepAlive.start();
                }
            }

            @Override
            public void onResponse ( final Call call, final Response responseo ) throws IOException
            {
                final ResponseBody responseBody = responseo.body();

                if ( responseo.isSuccessful() )
                {
                    final Reader reader = responseBody.charStream();
                    callback.onSuccess(reader);
                }
                else
                {
                    handleError(callback, responseo);
                }

                responseBody.close();
            }
        });
    }

    public void executeDelete ( final Context context, final String path, final Map<String, String> queries, final RestCallback callback )
    {
        // With null data, the DELETE carries an empty body.
        executeUpdate("DELETE", context, path, queries, null, callback);
    }

    public void executePut ( final Context context, final String path, final Map<String, String> queries, final String data, final RestCallback callback )
    {
        executeUpdate("PUT", context, path, queries, data, callback);
    }

    public void executePostData ( final Context context, final String path, final Map<String, String> queries, byte[] data, MediaType dataMediaType, final RestCallback callback )
    {
        // The upload is always the fixed "avatar" part built in executeUpdateMultiPart.
        executeUpdateMultiPart("POST", context, path, queries, data, dataMediaType, callback);
    }

    public void executePost ( final Context context, final String path, final Map<String, String> queries, final String data, final RestCallback callback )
    {
        executeUpdate("POST", context, path, queries, data, callback);
    }

    public void executeLogin(final Context context, final String url, final String username, final String password) {
        // Delegates to RestLogin with the shared pinned client.
        RestLogin restLogin = new RestLogin(okClient, context);
        restLogin.execute(url, username, password);
    }

    public void executeWhiteLogin(final Context context, final String url) {
        RestLogin restLogin = new RestLogin(okClient, context);
        restLogin.executeWhite(context, url);
    }

    /**
     * The local credentials are reset and their state published on every path, whether or not the
     * server request is sent.
     */
    public void executeLogout(Context context, final RestCallback callback) {
        Credentials credentials = new Credentials();
        // Without a domain the authentication check already reports the error to the callback.
        final boolean hasDomain = Domain.hasDomain(App.getAppContext());

        // isServerOnline is evaluated only if the authentication check passes.
        if ( checkAuthentication(callback) && RestKeepAlive.isServerOnline() ) {
            // Execute Logout Request to the server (and invalidate server Cookie)
            final String url = normalizeURL(context, ConstsRest.V2_BASE_AUTH + "MobileLogout");
            final Request.Builder builder = new Request.Builder().url(url);
            // The headers are read from the stored session before resetCredentials runs below, so
            // the logout request still carries the current token and cookie.
            Request.Builder finalBuilder = addHeaders(builder, false);

            Logger.i("Execute Logout");
            credentials.resetCredentials(context);
            credentials.publishState();

            // Failures are only logged, and the callback is not called.
            okClient.newCall(finalBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.e(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // onSuccess(null) is called whatever the status code, after the body is
                    // closed.
                    Logger.d("On logout response success ? " + response.request().toString());
                    final ResponseBody body = response.body();
                    body.close();
                    callback.onSuccess(null);
                }
            });

        } else {
            // Even if server ain't really logged off, the Client Side logout is done
            Logger.w("Not logged or Server offline cannot execute properly Logout");
            credentials.resetCredentials(context);
            credentials.publishState();
            // This check ensures the callback gets only one onError when no domain exists.
            if ( hasDomain )
                callback.onError(new Exception("not logged"));
        }


    }

    /**
     * Plain string concatenation with no slash handling: a domain ending in "/" and the path "x"
     * give domain+"x". If no domain is stored, the path is returned unchanged.
     */
    public String normalizeURL ( final Context context, final String path )
    {
        final String domain = Domain.getDomain(context);

        if (domain == null) {
            Logger.e("Cannot normalize URL. No domain available. This is unexpected");
            return path;
        }

        return domain.concat(path);
    }

    public OkHttpClient getOkClient ( )
    {
        return okClient;
    }

    /**
     * Handles a non-2xx response and decides whether the caller's callback hears about it at all.
     */
    private void handleError ( final ErrorHandler callback, final Response responseo )
    {
        final Context context = App.getAppContext();

        // A 401 goes to RestLogin.logoutOn401 with the request URL; the body is left unread and
        // the callback is not called.
        if ( responseo.code() == 401 ) {
            RestLogin restLogin = new RestLogin(okClient, context);
            restLogin.logoutOn401( responseo.request().url().toString() );
            return;
        }

        final ResponseBody responseBody = responseo.body();
        String errorText = null;

        try {
            // If reading fails, errorText stays null and the error is still reported below.
            errorText = responseBody.string(); // Read the body to a string
        } catch ( final IOException e ) {
            Logger.d(e.getMessage());
        }
        responseBody.close(); // mandatory

        // For 502, 503, or a 500 whose body contains "ROUTER_ERR_500", keepalive starts and the
        // callback is not notified.
        if ( RestKeepAlive.start(responseo.code(),errorText,context,false) )
            return;

        Logger.w("Receive HTTP error status code"+responseo.code()+" response body "+errorText + " on Request " + responseo.request().method() + ":" + responseo.request().url().toString());
        // Every other status reaches callback.onError; a popup using the error_dialog_500 text is
        // also shown unless the callback is quiet or the status is 404.
        GenericException error = new GenericException(responseo.code(), errorText);

        // 404 is never shown to the user
        if ( (!callback.isQuiet()) && error.getReasonCode() != 404) {
            Logger.d("Send to error manager " + error.getReasonCode());
            ErrorManager.showPopup(context, R.string.error_dialog_500,
                    null != error.getIstraReasonCode() ? error.getIstraReasonCode() : "",
                    ErrorManager.ErrorLevel.WARNING);
        }
        callback.onError(error);
    }
}
