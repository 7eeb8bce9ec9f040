/*
 * Walks through MainActivity's live stream screens as a user would, with YouTube calls sent to a
 * local YouTubeServer and Facebook calls sent to its local graph. The helpers find shown text
 * views, buttons, edit fields and switches by walking the window's view tree. They click by
 * visible text and idle the main looper afterwards. confirm and live.await wait for dialogs and
 * text that arrive after work off the main thread. Sign-in and publish screens are answered by
 * returning the started activity's own intent as its result. tearDown removes each test's session
 * and stops the server.
 */
package com.zenlavik.fnmulticam.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.api.services.youtube.model.LiveBroadcast;
import com.zenlavik.fnmulticam.TestHost;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession.LiveStreamType;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.youtube.YouTubeAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import replacement.youtube.YouTubeServer;

/** The live stream screens as the user goes through them, against the YouTube replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LiveStreamScreensTest {
    private LiveTestSupport live;
    private YouTubeServer youTube;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        live = new LiveTestSupport();
        youTube = new YouTubeServer("127.0.0.1");
        // Points the YouTube account manager at the local server before the app starts.
        YouTubeAccountManager.rootUrl = youTube.getRootUrl();
        startApp();
    }

    @After
    public void tearDown() {
        // The session kept under liveStreamTag is removed so it does not reach the next test.
        live.manager.removeSession(live.manager.getSession("liveStreamTag"));
        youTube.stop();
    }

    private void startApp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // AppContext is set up from the activity's application once the activity exists. startApp
        // is also how a later start is made.
        AppContext.init(activity.getApplication());
        TestHost.install(activity);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView row(int position) {
        ListView list = activity.findViewById(IdRes.list_stream_type);
        // getChildAt counts only the rows on screen, so position works only for visible rows. The
        // label is the row's second child.
        return (TextView) ((ViewGroup) list.getChildAt(position)).getChildAt(1);
    }

    private void clickRow(int position) {
        ListView list = activity.findViewById(IdRes.list_stream_type);
        // The row's view is passed along with its position, so the list's listener gets what a
        // touch would give it.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /**
     * A depth-first collection of views of the given type that are shown, meaning they and all
     * their parents are visible and attached. Each parent comes before its children.
     */
    private ArrayList<View> views(Class<?> type, View view, ArrayList<View> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(type, ((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private boolean shows(String text) {
        for (View view : views(TextView.class, activity.getWindow().getDecorView(), new ArrayList<View>())) {
            // Requires a whole-text match, unlike confirm, which only needs the dialog to contain
            // its text.
            if (((TextView) view).getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    private void click(String text) {
        for (View view : views(TextView.class, activity.getWindow().getDecorView(), new ArrayList<View>())) {
            if (((TextView) view).getText().toString().equals(text)) {
                // Only the first match is clicked, and then the main looper is idled.
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Waits for the dialog that tells the text, and presses its button with the label. */
    private void confirm(final String text, String label) throws InterruptedException {
        live.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && views(TextView.class, dialog.getWindow().getDecorView(),
                    new ArrayList<View>()).stream().anyMatch(v -> ((TextView) v).getText().toString().contains(text));
        });
        // Every button whose label equals the given one is clicked. A label with no match clicks
        // nothing.
        for (View view : views(Button.class, ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<View>())) {
            if (((Button) view).getText().toString().equals(label)) {
                view.performClick();
            }
        }
        idle();
    }

    private void openLaunchAndSignIn() throws InterruptedException {
        LiveStreamLaunchFragment.openLiveStreamLaunch(null, false);
        idle();
        clickRow(0);
        // The sign-in activity started for result is answered with RESULT_OK and its own intent as
        // the data.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, signIn);
        live.await(() -> shows("Create Broadcast"));
    }

    private void createBroadcast(String title) throws InterruptedException {
        // The first edit field takes the title and the second the description. The first switch is
        // turned on, which the first test later finds as a 360 projection on the broadcast.
        ArrayList<View> edits = views(EditText.class, activity.getWindow().getDecorView(), new ArrayList<View>());
        ((EditText) edits.get(0)).setText(title);
        ((EditText) edits.get(1)).setText("Coast road");
        ((Switch) views(Switch.class, activity.getWindow().getDecorView(), new ArrayList<View>()).get(0)).setChecked(true);
        click("Create Broadcast");
        confirm("has been created", "OK");
    }

    private LiveBroadcast held() {
        // Returns the first broadcast the server holds. These tests create only one.
        return youTube.getBroadcasts().values().iterator().next();
    }

    @Test
    public void launchListShowsLoginStateAndCreatesBroadcast() throws Exception {
        LiveStreamLaunchFragment.openLiveStreamLaunch(null, false);
        idle();
        // The row text colours show the login state, with one colour for signed out and another
        // for signed in.
        int loggedOut = activity.getResources().getColor(ColorRes.mc_live_stream_launch_un_login_text);
        int loggedIn = activity.getResources().getColor(ColorRes.mc_live_stream_launch_login_text);
        assertEquals("YouTube", row(0).getText().toString());
        assertEquals(loggedOut, row(0).getCurrentTextColor());
        // Closes the list so that openLaunchAndSignIn opens it again from the start.
        activity.getSupportFragmentManager().popBackStackImmediate();

        openLaunchAndSignIn();
        // The create screen shows the part of the account name before the @.
        assertTrue(shows(LiveTestSupport.GOOGLE_ACCOUNT.split("@")[0]));
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
        // Back on the list, YouTube now has the signed-in colour, while Facebook in row 1 still
        // has the signed-out one.
        assertEquals(loggedIn, row(0).getCurrentTextColor());
        assertEquals(loggedOut, row(1).getCurrentTextColor());

        // Already signed in, the YouTube row goes straight to the create screen.
        clickRow(0);
        live.await(() -> shows("Create Broadcast"));
        createBroadcast("Morning drive");
        assertEquals("Morning drive", held().getSnippet().getTitle());
        assertEquals("360", held().getContentDetails().getProjection());
        // The new broadcast's id and the YouTube flag are stored, and a later start reads them
        // back.
        assertEquals(held().getId(), SettingsStore.getString("broadcast_id", null));
        assertTrue(SettingsStore.getBoolean("live_stream_type_youtube", false));

        activity.getSupportFragmentManager().popBackStackImmediate();
        // Leaving the create screen shows the broadcast screen, which stays off air until a stream
        // arrives.
        live.await(() -> shows("OFF AIR"));
        assertTrue(shows("Stop Broadcast"));
        click("Help");
        assertTrue(shows(activity.getString(com.zenlavik.fnmulticam.StringRes.fn_live_stream_help_youtube)));
        activity.getSupportFragmentManager().popBackStackImmediate();
        live.await(() -> shows("OFF AIR"));
    }

    @Test
    public void cancelledSignInShowsTheErrorAndDropsTheSession() throws Exception {
        LiveStreamLaunchFragment.openLiveStreamLaunch(null, false);
        idle();
        clickRow(0);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        confirm("SIGN_IN_CANCELLED", "OK");
        assertNull(live.manager.getSession("liveStreamTag"));
        assertTrue(shows("Choose a live streaming service"));
    }

    @Test
    public void broadcastResumedAtNextStartGoesOnAirAndStopEndsIt() throws Exception {
        openLaunchAndSignIn();
        createBroadcast("Morning drive");

        // the next start: the app's objects are new, and the launch code resumes the stored broadcast
        live.manager.removeSession(live.manager.getSession("liveStreamTag"));
        live.restart();
        startApp();
        // The session is rebuilt only from what SettingsStore kept, the broadcast id and RTMP
        // link. Polling is started so its status reaches the screen.
        live.manager.createSession(SettingsStore.getString("broadcast_id", null), SettingsStore.getString("rtmp_link", null),
                LiveStreamType.YOUTUBE_LIVE, "liveStreamTag").startPolling(true);
        LiveStreamLaunchFragment.openLiveStreamLaunch(null, false);
        live.await(() -> shows("OFF AIR"));

        // Starting a stream on the server with the broadcast's key is what the polling session
        // turns into ON AIR.
        youTube.startStream(live.manager.getSession("liveStreamTag").getBroadcast().getStreamKey());
        live.await(() -> shows("ON AIR"));
        click("Stop Broadcast");
        confirm("has been stopped", "OK");
        // Stopping ends the broadcast on the server with the lifecycle status "complete", and the
        // screen then offers to create a new one.
        assertEquals("complete", held().getStatus().getLifeCycleStatus());
        assertTrue(shows("OFF AIR"));
        assertTrue(shows("Create Broadcast"));
    }

    @Test
    public void broadcastIsEditedAndDeletedFromItsSettings() throws Exception {
        openLaunchAndSignIn();
        createBroadcast("Morning drive");
        activity.getSupportFragmentManager().popBackStackImmediate();
        live.await(() -> shows("OFF AIR"));

        click("Settings");
        // Settings opens the edit screen, and its Delete button appears once the screen has
        // loaded.
        live.await(() -> shows("Delete Broadcast"));
        ((EditText) views(EditText.class, activity.getWindow().getDecorView(), new ArrayList<View>()).get(0)).setText("Evening drive");
        click("Save");
        confirm("have been saved", "OK");
        assertEquals("Evening drive", held().getSnippet().getTitle());

        click("Delete Broadcast");
        // Delete asks for confirmation first, then reports the result in a second dialog.
        confirm("Delete this live broadcast?", "OK");
        confirm("has been deleted", "OK");
        assertTrue(youTube.getBroadcasts().isEmpty());
        // Deleting also clears the stored broadcast id and returns to the service list.
        assertNull(SettingsStore.getString("broadcast_id", null));
        live.await(() -> shows("Choose a live streaming service"));
        assertFalse(shows("OFF AIR"));
    }

    @Test
    public void facebookLiveVideoIsCreatedAndWatchedOnFacebook() throws Exception {
        LiveStreamLaunchFragment.openLiveStreamLaunch(null, false);
        idle();
        clickRow(1);
        // The Facebook login, like the Google one, is answered with its own intent.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, login);
        live.await(() -> shows("Create Broadcast"));
        assertTrue(shows(com.facebook.login.LoginManager.LOCAL_USER_NAME));

        ((EditText) views(EditText.class, activity.getWindow().getDecorView(), new ArrayList<View>()).get(0)).setText("Morning drive");
        click("Create Broadcast");
        // Creating a Facebook video starts a publish activity for result, which is awaited and
        // answered the same way.
        live.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent publish = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(publish, Activity.RESULT_OK, publish);
        confirm("has been created", "OK");
        String id = SettingsStore.getString("broadcast_id", null);
        // The local graph keeps the video under the id that was stored, with the title that was
        // entered.
        assertEquals("Morning drive", com.facebook.LocalGraph.getVideos().get(id).getString("title"));
        assertTrue(SettingsStore.getBoolean("live_stream_type_facebook", false));

        activity.getSupportFragmentManager().popBackStackImmediate();
        live.await(() -> shows("OFF AIR"));
        click("Watch on Facebook");
        // Watch on Facebook starts a view of the video page, built from the local user id and the
        // stored broadcast id.
        assertEquals("https://www.facebook.com/" + com.facebook.login.LoginManager.LOCAL_USER_ID + "/videos/" + id + "/",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }
}
