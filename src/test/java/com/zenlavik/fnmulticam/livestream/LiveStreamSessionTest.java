/*
 * Runs LiveStreamSession end to end for YouTube and Facebook against a local YouTube server and
 * the LocalGraph video store, checking both what the session reports and what the service ends up
 * holding. Each test signs in through the manager, creates a session, and steps it through create,
 * update, going live, ending and deleting, reading back the stored record after each step. Every
 * asynchronous call goes through run, which records the callback events and idles the main looper
 * until the action finishes. tearDown then removes the session from the manager and stops the
 * server.
 */
package com.zenlavik.fnmulticam.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.LocalGraph;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveStream;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession.BroadcastState;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession.LiveStreamType;
import com.zenlavik.fnmulticam.youtube.YouTubeAccountManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import replacement.youtube.YouTubeServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LiveStreamSessionTest {
    private LiveTestSupport live;
    private YouTubeServer youTube;
    private LiveStreamSession session;

    @Before
    public void setUp() throws Exception {
        live = new LiveTestSupport();
        youTube = new YouTubeServer("127.0.0.1");
        // rootUrl is a static field, so the YouTube client is pointed at the local server before
        // any sign-in or session exists.
        YouTubeAccountManager.rootUrl = youTube.getRootUrl();
    }

    @After
    public void tearDown() {
        // Only the field session is removed here; tests that make a further session remove it
        // themselves.
        live.manager.removeSession(session);
        youTube.stop();
    }

    /**
     * Hands a fresh Recorder to the action, then waits until its last event is something other
     * than start, so a call that never calls back fails with "timed out"; the events then read
     * like "[start, success]".
     */
    private LiveTestSupport.Recorder run(java.util.function.Consumer<LiveTestSupport.Recorder> action) throws Exception {
        LiveTestSupport.Recorder recorder = new LiveTestSupport.Recorder();
        action.accept(recorder);
        live.await(recorder::ended);
        return recorder;
    }

    /**
     * Extras are taken two at a time as key and value, so settings("Drive", "broadcast_privacy",
     * 0) gives {broadcast_title=Drive, broadcast_privacy=0}; an odd count of extras throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    private static HashMap<String, Object> settings(String title, Object... more) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("broadcast_title", title);
        for (int i = 0; i < more.length; i += 2) {
            map.put((String) more[i], more[i + 1]);
        }
        return map;
    }

    /**
     * Starts a YouTube session only to capture the sign-in Intent the manager asks for, returns
     * that Intent as a successful result, and only then creates the session, so later calls find
     * an account signed in.
     */
    private void signInToYouTube() {
        LiveTestSupport.Recorder login = new LiveTestSupport.Recorder();
        live.manager.startSession(live.fragment, LiveStreamType.YOUTUBE_LIVE, login);
        live.manager.onActivityResult(9000, Activity.RESULT_OK, login.intent);
        session = live.manager.createSession(null, null, LiveStreamType.YOUTUBE_LIVE, "liveStreamTag");
    }

    @Test
    public void youTubeBroadcastIsCreatedUpdatedEndedAndDeleted() throws Exception {
        signInToYouTube();
        run(r -> session.fetchDetails(r));
        // The category setting is an index into the fetched list, so the index is looked up by
        // name; it stays -1 if no category is named Gaming.
        int gaming = -1;
        for (int i = 0; i < session.getBroadcast().getCategoryList().size(); i++) {
            if (session.getBroadcast().getCategoryList().get(i).getName().equals("Gaming")) {
                gaming = i;
            }
        }
        HashMap<String, Object> create = settings("Morning drive", "broadcast_description", "Coast road",
                "broadcast_privacy", 2, "broadcast_category", gaming, "broadcast_resolution", 1, "broadcast_degrees", true);
        // Creation must report exactly start then success; a service error would show as an error
        // entry instead.
        assertEquals("[start, success]", run(r -> session.createBroadcast(live.fragment, create, r)).events.toString());

        // Reads back what the server stored, following the broadcast's bound stream id to its
        // stream, so the indices in the settings are checked as the values they map to: privacy 2
        // as private, resolution 1 as 720p, degrees true as a 360 projection.
        LiveBroadcast held = youTube.getBroadcasts().get(session.getBroadcast().getId());
        LiveStream stream = youTube.getStreams().get(held.getContentDetails().getBoundStreamId());
        assertEquals("Morning drive", held.getSnippet().getTitle());
        assertEquals("Coast road", held.getSnippet().getDescription());
        assertEquals("private", held.getStatus().getPrivacyStatus());
        assertEquals("360", held.getContentDetails().getProjection());
        assertEquals("720p", stream.getCdn().getResolution());
        assertEquals("20", youTube.getCategory(held.getId()));
        // The session's stream key must be the stream name the server generated for the bound
        // stream.
        assertEquals(stream.getCdn().getIngestionInfo().getStreamName(), session.getBroadcast().getStreamKey());
        assertEquals(BroadcastState.CREATED, session.getState());

        // The update sends only the keys given; privacy 0 is expected to come back as public.
        run(r -> session.updateBroadcast(settings("Evening drive", "broadcast_privacy", 0), r));
        held = youTube.getBroadcasts().get(session.getBroadcast().getId());
        assertEquals("Evening drive", held.getSnippet().getTitle());
        assertEquals("public", held.getStatus().getPrivacyStatus());

        // The server is told that the key is receiving video, then the session is marked created
        // and the test idles until the session reports STREAMING.
        youTube.startStream(session.getBroadcast().getStreamKey());
        session.setBroadcastCreated(true);
        live.await(() -> session.getState() == BroadcastState.STREAMING);

        // Ending sets the server lifecycle to complete, but the session's state is checked only
        // after fetchDetails has refreshed it.
        run(r -> session.endBroadcast(r));
        assertEquals("complete", youTube.getBroadcasts().get(held.getId()).getStatus().getLifeCycleStatus());
        run(r -> session.fetchDetails(r));
        assertEquals(BroadcastState.COMPLETED, session.getState());

        run(r -> session.deleteBroadcast(r));
        assertTrue(youTube.getBroadcasts().isEmpty());
        assertEquals(BroadcastState.DELETED, session.getState());
    }

    @Test
    public void youTubeReportsServiceErrorsAndMissingBroadcasts() throws Exception {
        signInToYouTube();
        // An empty title is refused by the service, and its message reaches the callback unchanged
        // as the error text.
        assertEquals("[start, error: The live broadcast must have a title.]",
                run(r -> session.createBroadcast(live.fragment, settings(""), r)).events.toString());
        run(r -> session.createBroadcast(live.fragment, settings("Drive"), r));
        // Ending a broadcast that never went live is refused as a transition from ready to
        // complete.
        assertEquals("[start, error: Invalid transition from ready to complete.]",
                run(r -> session.endBroadcast(r)).events.toString());

        // A second session built from the existing id and RTMP link stands for the broadcast
        // opened again later. Once the broadcast is deleted through the first session, fetching
        // details on the second reports deleted and sets DELETED.
        LiveStreamSession resumed = live.manager.createSession(session.getBroadcast().getId(),
                session.getBroadcast().getRtmpLink(), LiveStreamType.YOUTUBE_LIVE, "resumed");
        run(r -> session.deleteBroadcast(r));
        assertEquals("[start, deleted]", run(r -> resumed.fetchDetails(r)).events.toString());
        assertEquals(BroadcastState.DELETED, resumed.getState());
        // tearDown removes only session, so this second session is removed here.
        live.manager.removeSession(resumed);
    }

    @Test
    public void youTubeWithoutSignInAsksToSignIn() throws Exception {
        // No sign-in step runs, so creation must fail with the text ErrorCodes gives for
        // SIGNED_OUT.
        session = live.manager.createSession(null, null, LiveStreamType.YOUTUBE_LIVE, "liveStreamTag");
        assertEquals("[start, error: " + ErrorCodes.fromCode(ErrorCodes.SIGNED_OUT) + "]",
                run(r -> session.createBroadcast(live.fragment, settings("Drive"), r)).events.toString());
    }

    @Test
    public void facebookLiveVideoIsCreatedUpdatedEndedAndDeleted() throws Exception {
        // The first completeLogin answers the sign-in screen started by startSession.
        live.manager.startSession(live.fragment, LiveStreamType.FACEBOOK_LIVE, new LiveTestSupport.Recorder());
        live.completeLogin();
        session = live.manager.createSession(null, null, LiveStreamType.FACEBOOK_LIVE, "liveStreamTag");

        LiveTestSupport.Recorder create = new LiveTestSupport.Recorder();
        session.createBroadcast(live.fragment, settings("Morning drive", "broadcast_description", "Coast road",
                "broadcast_degrees", true), create);
        // Creating the Facebook live video starts a further sign-in screen. The test waits for
        // start, answers that screen, and only then can the callback end.
        live.await(() -> create.has("start"));
        live.completeLogin();
        live.await(create::ended);
        // The LocalGraph record holds the settings under Graph field names: degrees true shows as
        // is_spherical, and the session's RTMP link must equal the stream_url stored there.
        JSONObject held = LocalGraph.getVideos().get(session.getBroadcast().getId());
        assertEquals("Morning drive", held.getString("title"));
        assertEquals("Coast road", held.getString("description"));
        assertTrue(held.getBoolean("is_spherical"));
        assertEquals(held.getString("stream_url"), session.getBroadcast().getRtmpLink());

        run(r -> session.updateBroadcast(settings("Evening drive"), r));
        assertEquals("Evening drive", LocalGraph.getVideos().get(session.getBroadcast().getId()).getString("title"));

        LocalGraph.startStream(session.getBroadcast().getStreamKey());
        session.setBroadcastCreated(true);
        live.await(() -> session.getState() == BroadcastState.STREAMING);

        run(r -> session.endBroadcast(r));
        // Ending turns the video's status to VOD, and here the session shows COMPLETED without a
        // fetchDetails call.
        assertEquals("VOD", LocalGraph.getVideos().get(session.getBroadcast().getId()).getString("status"));
        assertEquals(BroadcastState.COMPLETED, session.getState());

        run(r -> session.deleteBroadcast(r));
        assertTrue(LocalGraph.getVideos().isEmpty());
        // After deletion, fetching details reports deleted rather than an error.
        assertEquals("[start, deleted]", run(r -> session.fetchDetails(r)).events.toString());
        assertEquals(BroadcastState.DELETED, session.getState());
    }
}
