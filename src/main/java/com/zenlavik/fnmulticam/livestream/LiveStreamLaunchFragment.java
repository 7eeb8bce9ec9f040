/*
 * Lets the user pick YouTube or Facebook for a live stream and shows whether each one is logged
 * in. onCreate builds the two list items, the adapter and the manager singleton, so it must run
 * before onCreateView, which uses them. Picking a row clears the saved stream settings and
 * replaces the session stored under the tag "liveStreamTag". It then starts that session with
 * liveStreamCallback, which routes setup requests, intents and errors back through this screen.
 * onCreateView reads and resets static flags shared with the setting and preview screens. If the
 * tagged session is still running, it jumps to the preview.
 */
package com.zenlavik.fnmulticam.livestream;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.device.ViewScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.launch.livestream.item.LaunchItem;
import com.zenlavik.fnmulticam.launch.livestream.item.LaunchItemAdapter;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.livestream.LiveStreamManager.LiveStreamListener;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession.LiveStreamType;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import java.util.ArrayList;

/**
 * start live stream
 *
 */

public class LiveStreamLaunchFragment extends BaseFragment {

    private TextView descriptionText;
    private TextView webLinkText;
    private ListView streamTypeList;
    /**
     * Row order matters: onItemClick uses the row position as an index into
     * LiveStreamType.values(), so row 0 is YouTube and row 1 is Facebook, matching the enum's
     * declaration order.
     */
    private ArrayList<LaunchItem> launchItems;
    private LaunchItemAdapter itemAdapter;
    /**
     * Created in onCreate and used by onCreateView to scale every view in the inflated layout.
     */
    private ViewScaler thumbnailMaker;
    /**
     * Shared singleton from LiveStreamManager.getInstance; it owns the sessions and the login
     * state queried here.
     */
    private LiveStreamManager liveStreamManager;

    /**
     * Creates the fragment, stores the camera device on it and pushes it through
     * FragmentNavigator.
     */
    public static void openLiveStreamLaunch(CameraDevice streamConfig, boolean animation){

        LiveStreamLaunchFragment fragment = new LiveStreamLaunchFragment();

        fragment.streamConfig = streamConfig;

        // Always on the back stack: the screen leaves with Back. The navigator shows no animation.
        FragmentNavigator.show(fragment, true);
    }

    /**
     * Set only by openLiveStreamLaunch; it is passed unchanged to the preview and setting screens.
     */
    private CameraDevice streamConfig;

    /**
     * Shows msg in a dialog that is not cancelable and has a single OK button with no listener.
     * The callback's onError and onFailed use it.
     */
    private void showErrorDialog(String msg) {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(getString(StringRes.fn_live_stream_dialog_title));
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setButton(getString(StringRes.fn_live_stream_dialog_ok), null, true);

        dialog.show();
    }

    /**
     * Stores null for the broadcast id and RTMP link and false for the three flags. Each row click
     * calls it before a new session is created, so the new session does not see the previous
     * broadcast's values.
     */
    private void clearLiveStreamPreferences()
    {
        SettingsStore.putString("broadcast_id", null);
        SettingsStore.putString("rtmp_link", null);

        SettingsStore.putBoolean("live_stream_type_youtube", false);
        SettingsStore.putBoolean("live_stream_type_facebook", false);
        SettingsStore.putBoolean("live_stream_degrees", false);
    }

    /**
     * Rechecks the manager's login state for each row and redraws the list. It returns early if
     * onCreate has not built the adapter yet.
     */
    private void updateItemStatuses() {
        if(itemAdapter == null) return;

        for(int i = 0 ; i < itemAdapter.getCount() ; i++){
            // Rows are matched by their title against the same localized strings used in onCreate,
            // so a title change must be made in both places. A row matching neither title keeps
            // its old loggedIn value.
            if(((LaunchItem) itemAdapter.getItem(i)).title.equals(getString(StringRes.fn_live_stream_launch_youtube_title)))
            {
                ((LaunchItem) itemAdapter.getItem(i)).loggedIn = liveStreamManager.isLoggedIn(LiveStreamType.YOUTUBE_LIVE);
            }
            else if(((LaunchItem) itemAdapter.getItem(i)).title.equals(getString(StringRes.fn_live_stream_launch_facebook_title)))
            {
                ((LaunchItem) itemAdapter.getItem(i)).loggedIn = liveStreamManager.isLoggedIn(LiveStreamType.FACEBOOK_LIVE);
            }
        }
        // Without this call, the list would keep drawing the old login icons and colours.
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView(){

        super.onDestroyView();

        if(streamTypeList != null)
        {
            // The adapter lives as long as the fragment, from onCreate onward. Detaching it here
            // drops the old ListView's link to it, and the next onCreateView attaches it again.
            streamTypeList.setAdapter(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.mc_fragment_live_stream_launch, null);
        // thumbnailMaker comes from onCreate; if it were missing, this call would throw.
        thumbnailMaker.scaleViewTree(view);

        // The action bar is shared, so it is reset and set up again on every view build. Its back
        // button runs the same onBackPressedAction() used below.
        getActionBar().reset();
        getActionBar().setTitle(getString(StringRes.fn_live_stream_launch_action_bar_title));
        getActionBar().setMsg(null);
        getActionBar().setListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().setLeftButton(DrawableRes.mc_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedAction();
            }
        });
        getActionBar().show();

        descriptionText = (TextView) view.findViewById(IdRes.txt_description);
        webLinkText = (TextView) view.findViewById(IdRes.txt_web_link);
        streamTypeList = (ListView) view.findViewById(IdRes.list_stream_type);

        descriptionText.setText(getString(StringRes.fn_live_stream_launch_choose_service));
        descriptionText.setTextColor(getResources().getColor(ColorRes.mc_live_stream_launch_choose_service_text));

        webLinkText.setText(getResources().getString(StringRes.fn_live_stream_launch_web_link));
        webLinkText.setTextColor(getResources().getColor(ColorRes.mc_live_stream_launch_web_link_text));
        // The link row appears only when AppConfig.webLinkEnabled is set. Web URLs in its text are
        // made tappable through LinkMovementMethod.
        webLinkText.setVisibility(AppConfig.webLinkEnabled ? View.VISIBLE : View.GONE);
        webLinkText.setAutoLinkMask(Linkify.WEB_URLS);
        webLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        webLinkText.setLinkTextColor(getResources().getColor(ColorRes.mc_live_stream_launch_web_link_message));

        // The same adapter instance is reattached each time, so the login state set by
        // updateItemStatuses carries over across view rebuilds.
        streamTypeList.setAdapter(itemAdapter);
        streamTypeList.setOnItemClickListener(itemClickListener);
        // Every branch clears the static setting and preview flags before going on. If both
        // preview flags are set, this screen stays. If only one is set, it resets the flags and
        // then leaves via onBackPressedAction().
        if(LiveStreamPreviewFragment.closing || LiveStreamPreviewFragment.closeRequested){
            if (LiveStreamPreviewFragment.closing && LiveStreamPreviewFragment.closeRequested)
            {
                LiveStreamSettingFragment.deleted = false;
                LiveStreamSettingFragment.settingDone = false;

                LiveStreamPreviewFragment.closeRequested = false;
                LiveStreamPreviewFragment.closing = false;
            }
            else{
                LiveStreamSettingFragment.deleted = false;
                LiveStreamSettingFragment.settingDone = false;

                LiveStreamPreviewFragment.closeRequested = false;
                LiveStreamPreviewFragment.closing = false;
                onBackPressedAction();
            }
        }
        else{
            LiveStreamSettingFragment.deleted = false;
            LiveStreamSettingFragment.settingDone = false;

            LiveStreamPreviewFragment.closeRequested = false;
            LiveStreamPreviewFragment.closing = false;

            // a broadcast that is still running goes straight back to the preview
            LiveStreamSession session  = liveStreamManager.getSession("liveStreamTag");
            if(session != null)
            {
                if(session.getState() != LiveStreamSession.BroadcastState.IDLE){
                    LiveStreamPreviewFragment.launch(streamConfig,false);
                }
            }
        }

        return view;
    }

    /**
     * Intents started through onIntentRequested return here. Their results are passed to the
     * manager with the request code the manager chose.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        liveStreamManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The login state can change while another activity is in front, so the rows are refreshed on
     * every resume.
     */
    @Override
    public void onResume(){

        super.onResume();

        updateItemStatuses();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thumbnailMaker = new ViewScaler(getActivity(), 1080, 1920, 0);
        liveStreamManager = LiveStreamManager.getInstance(getActivity());

        launchItems = new ArrayList<LaunchItem>();
        launchItems.add(new LaunchItem(DrawableRes.mc_live_stream_youtube_unlogin,
                                        DrawableRes.mc_live_stream_youtube_login,
                                        ColorRes.mc_live_stream_launch_un_login_text,
                                        ColorRes.mc_live_stream_launch_login_text, getString(StringRes.fn_live_stream_launch_youtube_title),
                                        false));

        launchItems.add(new LaunchItem(DrawableRes.mc_live_stream_facebook_unlogin,
                                        DrawableRes.mc_live_stream_facebook_login,
                                        ColorRes.mc_live_stream_launch_un_login_text,
                                        ColorRes.mc_live_stream_launch_login_text, getString(StringRes.fn_live_stream_launch_facebook_title),
                                        false));
        itemAdapter =  new LaunchItemAdapter(getContext(), launchItems);
    }

    /**
     * Both cases follow the same order: clear the settings, remove the old session under the tag,
     * create a new one, then start it. Removing first means getSession("liveStreamTag") returns
     * only the new session.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A position beyond the enum length would throw. An enum constant not handled below
            // does nothing.
            switch(LiveStreamType.values()[position]){
                case YOUTUBE_LIVE:{
                    clearLiveStreamPreferences();
                    LiveStreamSession session = liveStreamManager.getSession("liveStreamTag");

                    if(session != null)
                    {
                        liveStreamManager.removeSession(session);
                    }
                    // The session is created with both leading arguments null and is then started
                    // with this fragment as the host, so intent requests and their results go
                    // through this screen.
                    liveStreamManager.createSession(null, null, LiveStreamType.YOUTUBE_LIVE, "liveStreamTag");
                    liveStreamManager.startSession(LiveStreamLaunchFragment.this, LiveStreamType.YOUTUBE_LIVE, liveStreamCallback);
                    break;
                }
                case FACEBOOK_LIVE:{
                    clearLiveStreamPreferences();
                    LiveStreamSession session = liveStreamManager.getSession("liveStreamTag");

                    if(session != null)
                    {
                        liveStreamManager.removeSession(session);
                    }
                    liveStreamManager.createSession(null, null, LiveStreamType.FACEBOOK_LIVE, "liveStreamTag");
                    liveStreamManager.startSession(LiveStreamLaunchFragment.this, LiveStreamType.FACEBOOK_LIVE, liveStreamCallback);
                }
                    break;
            }
        }
    };

    /**
     * Turns manager events into navigation or dialogs. onError only reports the problem, while
     * onFailed first clears the session of that type.
     */
    private LiveStreamListener liveStreamCallback = new LiveStreamListener() {
        @Override
        public void onSetupRequested(LiveStreamType type) {
            // Opens the setting screen in CREATE_LIVE mode for the same camera device.
            LiveStreamSettingFragment.newInstance(LiveStreamSettingFragment.Mode.CREATE_LIVE, streamConfig, false);
        }

        @Override
        public void onIntentRequested(LiveStreamType type, int requestCode, Intent intent) {
            // Starting the intent from the fragment makes the result arrive in this fragment's
            // onActivityResult.
            LiveStreamLaunchFragment.this.startActivityForResult(intent, requestCode);
        }

        @Override
        public void onError(LiveStreamType type, String errMsg) {
            showErrorDialog(errMsg);
        }

        @Override
        public void onFailed(LiveStreamType type, String msg) {
            // The manager is fetched again from the activity rather than through the field. Its
            // session for this type is cleared before the message is shown.
            LiveStreamManager.getInstance(LiveStreamLaunchFragment.this.getActivity()).clearSession(type, null);
            showErrorDialog(msg);
        }
    };
}
