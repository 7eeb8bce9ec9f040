/*
 * Calls LiveStreamManager directly through a LiveTestSupport fixture, covering YouTube and
 * Facebook login and logout and a cancelled sign-in. Each test passes a Recorder that logs the
 * manager's callbacks as strings such as "intent 9000" or "setup YOUTUBE_LIVE". The test then
 * compares that log, in order, with the expected events.
 */
package com.zenlavik.fnmulticam.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenlavik.fnmulticam.livestream.LiveStreamSession.LiveStreamType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LiveStreamManagerTest {
    private LiveTestSupport live;
    /**
     * JUnit makes a new test-class instance for each test, so each test starts with an empty
     * recorder.
     */
    private final LiveTestSupport.Recorder recorder = new LiveTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        live = new LiveTestSupport();
    }

    @Test
    public void youTubeLoginAsksForSetupAndLogoutSignsOut() {
        live.manager.startSession(live.fragment, LiveStreamType.YOUTUBE_LIVE, recorder);
        // Hands back the sign-in intent the recorder captured, as a successful result under the
        // request code 9000 it reported.
        live.manager.onActivityResult(9000, Activity.RESULT_OK, recorder.intent);

        assertEquals(Arrays.asList("intent 9000", "setup YOUTUBE_LIVE"), recorder.events);
        assertTrue(live.manager.isLoggedIn(LiveStreamType.YOUTUBE_LIVE));
        assertEquals("driver", live.manager.getAccount(LiveStreamType.YOUTUBE_LIVE).getName());

        live.manager.logout(LiveStreamType.YOUTUBE_LIVE, recorder);
        assertTrue(recorder.has("logout YOUTUBE_LIVE"));
        assertFalse(live.manager.isLoggedIn(LiveStreamType.YOUTUBE_LIVE));
    }

    @Test
    public void facebookLoginAsksForSetupOnceAndLogoutLogsOut() throws Exception {
        live.manager.startSession(live.fragment, LiveStreamType.FACEBOOK_LIVE, recorder);
        // The Facebook setup arrives later, so the test waits for that event before checking the
        // login.
        live.completeLogin();
        live.await(() -> recorder.has("setup FACEBOOK_LIVE"));

        assertTrue(live.manager.isLoggedIn(LiveStreamType.FACEBOOK_LIVE));
        assertEquals(com.facebook.login.LoginManager.LOCAL_USER_NAME,
                live.manager.getAccount(LiveStreamType.FACEBOOK_LIVE).getName());
        live.manager.startSession(live.fragment, LiveStreamType.FACEBOOK_LIVE, recorder);
        // The second start while logged in goes straight to setup, giving two setup events with no
        // login step between them.
        assertEquals(Arrays.asList("setup FACEBOOK_LIVE", "setup FACEBOOK_LIVE"), recorder.events);

        live.manager.logout(LiveStreamType.FACEBOOK_LIVE, recorder);
        assertTrue(recorder.has("logout FACEBOOK_LIVE"));
        assertFalse(live.manager.isLoggedIn(LiveStreamType.FACEBOOK_LIVE));
    }

    @Test
    public void cancelledSignInFails() {
        live.manager.startSession(live.fragment, LiveStreamType.YOUTUBE_LIVE, recorder);
        // A cancelled result with no data produces the failure event and leaves YouTube logged
        // out.
        live.manager.onActivityResult(9000, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList("intent 9000", "failed: SIGN_IN_CANCELLED"), recorder.events);
        assertFalse(live.manager.isLoggedIn(LiveStreamType.YOUTUBE_LIVE));
    }
}
