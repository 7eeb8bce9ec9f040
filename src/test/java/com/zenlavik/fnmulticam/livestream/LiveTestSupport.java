/*
 * Gives each live-stream test a freshly started app. Its singletons are made again, the shadow
 * AccountManager holds one Google account, Google and Facebook are signed out, the LocalGraph
 * store is reset, and a Fragment is attached to a real FragmentActivity. await and completeLogin
 * drive the Robolectric main looper so that posted callbacks and started sign-in screens take
 * effect. Recorder turns every callback into a string in a list the tests compare.
 */
package com.zenlavik.fnmulticam.livestream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.LocalGraph;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.zenlavik.fnmulticam.facebooklive.FacebookAuth;
import com.zenlavik.fnmulticam.youtube.YouTubeAccountManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A fresh app with a Google account on the device and no one signed in; waits and records for the tests. */
class LiveTestSupport {
    static final String GOOGLE_ACCOUNT = "driver@example.com";

    final Application app = RuntimeEnvironment.getApplication();
    LiveStreamManager manager;
    /**
     * Sessions are handed this fragment; the constructor attaches it with commitNow, so it is
     * attached before any test uses it.
     */
    final Fragment fragment = new Fragment();
    final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

    LiveTestSupport() throws Exception {
        restart();
        // Adds one account of type com.google to the shadow AccountManager.
        shadowOf(AccountManager.get(app)).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
        // Both services are signed out, so a sign-in left by an earlier test does not carry over.
        Auth.GoogleSignInApi.signOut(null);
        LoginManager.getInstance().logOut();
        LocalGraph.reset();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "live").commitNow();
    }

    /** A new start of the app: its objects are made again; the services keep their sign-ins. */
    void restart() throws Exception {
        // Each of these classes keeps its singleton in a static field named instance. That field
        // is set to null by reflection, dropping the earlier object, and the manager is then
        // fetched again.
        for (Class<?> type : new Class<?>[]{LiveStreamManager.class, FacebookAuth.class, YouTubeAccountManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        manager = LiveStreamManager.getInstance(app);
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, idling the main looper each time so callbacks
        // posted to it can run; if the condition is still false at the end, the test fails with
        // "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Plays the sign-in screen: the Intent the app started comes back as its result. */
    void completeLogin() throws InterruptedException {
        // Takes the next activity started for result, so a sign-in must already have been started;
        // its Intent goes back to the manager as a successful login.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        manager.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, login);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what a session reports, in order. */
    static class Recorder implements LiveStreamSession.ActionCallback, LiveStreamManager.LiveStreamListener,
            LiveStreamManager.LogoutListener {
        final List<String> events = new ArrayList<>();
        Intent intent;

        boolean has(String event) {
            return events.contains(event);
        }

        /**
         * True once the last event is anything other than start: an empty list, or one ending in
         * start, still counts as running.
         */
        boolean ended() {
            return !events.isEmpty() && !events.get(events.size() - 1).equals("start");
        }

        @Override
        public void onStart(LiveStreamSession session) {
            events.add("start");
        }

        @Override
        public void onSuccess(LiveStreamSession session) {
            events.add("success");
        }

        @Override
        public void onError(LiveStreamSession session, String msg) {
            // The session error callback and the manager error callback write the same "error: "
            // text, so the list cannot tell them apart.
            events.add("error: " + msg);
        }

        @Override
        public void onDeleted(LiveStreamSession session, String msg) {
            events.add("deleted");
        }

        @Override
        public void onSetupRequested(LiveStreamSession.LiveStreamType type) {
            events.add("setup " + type);
        }

        @Override
        public void onIntentRequested(LiveStreamSession.LiveStreamType type, int requestCode, Intent intent) {
            events.add("intent " + requestCode);
            // Keeps the requested Intent so a test can send it back through onActivityResult.
            this.intent = intent;
        }

        @Override
        public void onError(LiveStreamSession.LiveStreamType type, String msg) {
            events.add("error: " + msg);
        }

        @Override
        public void onFailed(LiveStreamSession.LiveStreamType type, String msg) {
            events.add("failed: " + msg);
        }

        @Override
        public void onLogoutSuccess(LiveStreamSession.LiveStreamType type) {
            events.add("logout " + type);
        }

        @Override
        public void onLogoutFailed(LiveStreamSession.LiveStreamType type, String error) {
            events.add("logout failed: " + error);
        }
    }
}
