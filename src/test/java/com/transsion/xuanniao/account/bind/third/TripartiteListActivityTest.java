/*
 * Robolectric tests drive TripartiteListActivity against the account server from ServerTest, after
 * logging a phone in. Each test opens the screen with a third id in the intent extra and waits for
 * the loading dialog to close. It then taps the Facebook or Google row and reads that row's state
 * label. The private server helper changes bindings directly through ApiRequest, as another client
 * of the account would. This lets a test set up state that the screen must discover or collide
 * with. Because open and click both wait for the dialog to hide, each assertion runs after the
 * request it started has answered.
 */
package com.transsion.xuanniao.account.bind.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTest;
import com.transsion.xuanniao.account.bind.third.view.TripartiteListActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.ThirdBindReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import app.common.http.ApiRequest;
import app.common.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class TripartiteListActivityTest extends ServerTest {
    /**
     * The account every test acts as; only the other-owner test first logs in a different phone to
     * own a binding.
     */
    private static final String PHONE = "234-8012345678";

    @Test
    public void openShowsServerState() throws Exception {
        login(PHONE);
        // Type 1 is the one the tests read from the Facebook row and type 2 from the Google row,
        // so this binds Facebook before the screen exists and the Bound label can only come from
        // the list the screen loads.
        server("/app/account/third-bind", 1, "fb-1");
        TripartiteListActivity activity = open("fb-1");
        assertEquals("Bound", state(activity, R.id.facebookState));
        assertEquals("Not bound", state(activity, R.id.googleState));
    }

    @Test
    public void bindBothThenUnbindOne() throws Exception {
        login(PHONE);
        // Nothing is bound beforehand and each click toggles the tapped row, so the sequence
        // covers a bind, a second type alongside it, and an unbind that leaves the other type in
        // place.
        TripartiteListActivity activity = open("id-1");
        click(activity, R.id.facebook);
        assertEquals("Bound", state(activity, R.id.facebookState));
        click(activity, R.id.google);
        assertEquals("Bound", state(activity, R.id.googleState));
        click(activity, R.id.facebook);
        assertEquals("Not bound", state(activity, R.id.facebookState));
        assertEquals("Bound", state(activity, R.id.googleState));
        // Finishing after at least one successful change gives RESULT_OK; errorPaths, where every
        // change failed, expects RESULT_CANCELED instead.
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void typeBoundToAnotherAccountNamesIt() throws Exception {
        // The Google id is bound while another phone is logged in, then the session switches back,
        // so this screen's bind collides with an id owned by a different account.
        login("234-8099999999");
        server("/app/account/third-bind", 2, "g-1");
        login(PHONE);
        TripartiteListActivity activity = open("g-1");
        click(activity, R.id.google);
        // The refusal must name Google, the type tapped, and the row must stay unbound.
        assertEquals("This Google account is already bound to another account", ShadowToast.getTextOfLatestToast());
        assertEquals("Not bound", state(activity, R.id.googleState));
    }

    @Test
    public void offlineSendsNothing() throws Exception {
        login(PHONE);
        server("/app/account/third-bind", 1, "fb-1");
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // An empty capabilities object on the active network makes the device look offline to the
        // screen's connectivity check.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        TripartiteListActivity activity = open("fb-1");
        // The check comes before any request, so no loading dialog appears and only the
        // unavailable toast is shown.
        assertFalse(activity.loadingDialog.isShowing());
        assertEquals(context.getString(R.string.xn_net_unavailable), ShadowToast.getTextOfLatestToast());
        // Sleeping and then draining the main looper gives any request sent anyway time to answer
        // and flip the row to Bound; the row must stay Not bound.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not bound", state(activity, R.id.facebookState));
    }

    @Test
    public void errorPaths() throws Exception {
        login(PHONE);
        server("/app/account/third-bind", 1, "fb-1");
        // An expired access token is refreshed and the list loaded again.
        server.expireAccessTokens();
        // open(null) puts a null extra, so the screen has no third id; the list still loads and
        // shows the Facebook binding made above.
        TripartiteListActivity activity = open(null);
        assertEquals("Bound", state(activity, R.id.facebookState));
        // A failed bind shows the server's message and changes nothing.
        click(activity, R.id.google);
        // Because the screen has no third id, the bind request carries none, and the server's
        // refusal text is shown unchanged.
        assertEquals("thirdId is required", ShadowToast.getTextOfLatestToast());
        assertEquals("Not bound", state(activity, R.id.googleState));
        // A failed unbind (unbound elsewhere meanwhile) likewise.
        server("/app/account/third-unbind", 1, null);
        click(activity, R.id.facebook);
        assertEquals("third-party account not bound", ShadowToast.getTextOfLatestToast());
        // The screen keeps its last known state and does not adopt the server's, so the row still
        // reads Bound after the refused unbind.
        assertEquals("Bound", state(activity, R.id.facebookState));
        activity.finish();
        // No change succeeded since opening, so the result stays cancelled despite the attempts.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A failed unbind that answers after the screen is gone is dropped.
        activity.findViewById(R.id.facebook).performClick();
        // The screen is destroyed before the answer arrives, so awaitAnswers lets the answer land
        // only after the screen is gone.
        activity.onDestroy();
        awaitAnswers();
    }

    /**
     * Builds the activity through setup(), which runs create, start and resume, and returns once
     * the screen's first load has settled.
     */
    private TripartiteListActivity open(String thirdId) {
        Intent intent = new Intent(context, TripartiteListActivity.class)
                .putExtra(TripartiteListActivity.KEY_THIRD_ID, thirdId);
        return idle(Robolectric.buildActivity(TripartiteListActivity.class, intent).setup().get());
    }

    private static TripartiteListActivity idle(TripartiteListActivity activity) {
        // The hidden loading dialog is the tests' sign that the screen's request has answered and
        // its views show the outcome.
        await(() -> !activity.loadingDialog.isShowing());
        return activity;
    }

    /**
     * Clicks, then waits as open does, so callers read the state left by the request the click
     * started.
     */
    private static void click(TripartiteListActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle(activity);
    }

    private static String state(TripartiteListActivity activity, int id) {
        // Reads a row's state label, the text the assertions compare with Bound or Not bound.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Binds or unbinds on the server directly, as another client of the account would. */
    private void server(String path, int thirdType, String thirdId) {
        // Uses the app's own request type so the body matches what the screen sends; errorPaths
        // unbinds with a null id because the test expects the unbind to succeed on type alone.
        ThirdBindReq req = new ThirdBindReq();
        req.thirdType = thirdType;
        req.thirdId = thirdId;
        Result<BaseData> result = new Result<>(context, BaseData.class);
        new ApiRequest().execute(context, AppUtils.buildUrl(path), req, result);
        // Fails here if the server refused, so a setup mistake surfaces at once instead of as a
        // wrong label later.
        assertNull(result.await().error);
    }
}
