package com.galvevik.vera.core.rest;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.App;
import com.galvevik.vera.AppHost;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.models.Domain;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RestLogin's rules for the login answer, as a user login meets them: each refused status maps to
 * its error code, hence to the message the login screen shows; a 412 starts the two-step mode it
 * names, and its cookie goes back with the code. One test: the app's bus subscribers live as long
 * as the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RestLoginTest {

    private final Context app = ApplicationProvider.getApplicationContext();
    private HttpServer platform;
    private volatile int status;
    private volatile String body;
    private volatile String setCookie;
    private volatile String cookieSent;

    @Before
    public void start() throws Exception {
        // The start's silent login finds no session and posts its logged-off state (no message) from
        // a background thread: waited for, so that late post is not taken for a login's answer.
        AppHost.waitFor("the start's state", () -> EventBus.getDefault().getStickyEvent(Authentication.State.class) != null);
        platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        platform.createContext("/", this::answer);
        platform.start();
        Domain.storeDomain(app, "http://127.0.0.1:" + platform.getAddress().getPort());
    }

    private void answer(HttpExchange ex) throws java.io.IOException {
        cookieSent = ex.getRequestHeaders().getFirst("Cookie");
        if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @After
    public void stop() {
        platform.stop(0);
    }

    @Test
    public void eachRefusedStatusShowsItsMessageAndA412StartsItsTwoStepMode() throws Exception {
        assertRefused(401, "{\"code\":\"ROUTER_ERR_1_ACCOUNT_LOCKED\"}", R.string.toast_login_failed_ACCOUNT_LOCKED);
        assertRefused(401, "{\"code\":\"ERR_1_LOGIN_IMSI_MISMATCH\"}", R.string.toast_login_failed_IMSI_NO_MATCH);
        assertRefused(401, "{\"code\":\"ERR_1_LOGIN_PLMN_MISMATCH\"}", R.string.toast_login_failed_PLNM_NO_MATCH);
        assertRefused(401, "{\"code\":\"ERR_1_LOGIN_CREATION_NOT_ALLOWED\"}", R.string.toast_login_failed_not_allowed);
        assertEquals(30, assertRefused(401, "{\"code\":\"ROUTER_ERR_1_LOGIN_FAILED\"}", R.string.toast_login_failed).getCodeError());
        assertEquals(30, assertRefused(403, "", R.string.toast_login_failed).getCodeError());
        assertRefused(409, "", R.string.error_dialog_uprade_required);
        assertRefused(503, "", R.string.toast_login_failed_server_notstarted);
        assertRefused(500, "", R.string.toast_login_failed);
        assertEquals(R.string.toast_login_failed_username_digits, login("4100", 401, "{}").getReason());

        String domain = Domain.getDomain(app);
        Domain.storeDomain(app, "http://127.0.0.1:1");             // nothing listens there
        assertRefused(0, "", R.string.toast_login_failed_server_unreachable);
        Domain.storeDomain(app, domain);

        // two-step answers
        setCookie = "TWOSTEP=abc; Path=/; HttpOnly";
        Authentication.State state = login("alice", 412, "{\"mechanism2stepAuth\":\"SMS\"}");
        assertEquals(Authentication.State.STATE_2STEPS, state.getState());
        assertEquals(Authentication.State.TWO_STEP_MODE_SMS, state.getTwoStepMode());

        setCookie = null;
        state = login("alice", 412, "{\"mechanism2stepAuth\":\"otp\"}");
        assertEquals("TWOSTEP=abc", cookieSent);
        assertEquals(Authentication.State.TWO_STEP_MODE_INPUT_FIELD, state.getTwoStepMode());

        // A USSD answer without its pattern and token can't be dialled: back to the login form.
        state = login("alice", 412, "{\"mechanism2stepAuth\":\"ussd\"}");
        assertEquals(Authentication.State.STATE_LOGGED_OFF, state.getState());
        assertEquals(R.string.toast_login_ussd_failed_internalError, state.getReason());
    }

    private Authentication.State assertRefused(int status, String body, int message) {
        Authentication.State state = login("alice", status, body);
        assertEquals("status " + status, Authentication.State.STATE_LOGGED_OFF, state.getState());
        assertEquals("status " + status + " " + body, app.getString(message), app.getString(state.getReason()));
        return state;
    }

    /** The user's login as LoginFragment sends it, answered with the status and body given. */
    private Authentication.State login(String user, int status, String body) {
        this.status = status;
        this.body = body;
        EventBus.getDefault().removeStickyEvent(Authentication.State.class);
        ((App) app).getAuthentication().loginByUser(user, "2468", null);
        Authentication.State[] state = new Authentication.State[1];
        AppHost.waitFor("the answer to " + status, () -> (state[0] = EventBus.getDefault()
                .getStickyEvent(Authentication.State.class)) != null
                && state[0].getState() != Authentication.State.STATE_LOADING);
        return state[0];
    }
}
