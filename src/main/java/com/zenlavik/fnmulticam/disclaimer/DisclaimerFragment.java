/*
 * Shows the disclaimer with an agree checkbox and an accept button, both bound to the persistent
 * disclaimer_permanent setting. When either the inverted or the opt-out flag is set, the box shows
 * the inverse of the setting and its label changes. Accepting writes the setting back through the
 * same mapping. On the first acceptance it clears first_enter and opens the teaching screen; after
 * that it opens the live screen.
 */
package com.zenlavik.fnmulticam.disclaimer;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.teach.TeachFragment;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import app.device.ViewScaler;

public class DisclaimerFragment extends BaseFragment
{
	private ViewScaler screenAdapter;
	private CheckBox agreeCheckBox;
	private Button acceptButton;

	public static void showDisclaimer(boolean withAnimation)
	{
		FragmentNavigator.show(new DisclaimerFragment(), false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().setLeftButton(0, null);
		getActionBar().reset();
		getActionBar().clearButtons();
		View view = inflater.inflate(LayoutRes.mc_fragment_disclaimer, null);
		screenAdapter.scaleViewTree(view);
		TextView title = (TextView) view.findViewById(IdRes.txt_title);
		agreeCheckBox = (CheckBox) view.findViewById(IdRes.chk_disclaimer);
		acceptButton = (Button) view.findViewById(IdRes.btn_accept);

		//Init pref
		boolean disclaimerOnPermanent = SettingsStore.getBoolean("disclaimer_permanent", true);
		boolean checked;
		// The setting defaults to true, so in inverted or opt-out mode the box starts unchecked,
		// and otherwise it starts checked.
		if(AppConfig.disclaimerInverted || AppConfig.disclaimerOptOut)
		{
			checked = !disclaimerOnPermanent;
			// ticking the box then keeps the disclaimer from showing again, and its label says so
			agreeCheckBox.setText(StringRes.fn_msg_do_not_show_dialog);
		}
		else
			checked = disclaimerOnPermanent;
		agreeCheckBox.setChecked(checked);

		//Set listener
		acceptButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean check = agreeCheckBox.isChecked();
				boolean isPermanent;
				// Mirrors the mapping used when the box was set, so accepting without touching the
				// box stores the same value back. For example, in inverted mode a ticked box
				// stores false.
				if(AppConfig.disclaimerInverted || AppConfig.disclaimerOptOut)
					isPermanent = !check;
				else
				isPermanent = check;
				SettingsStore.putBoolean("disclaimer_permanent", isPermanent);
				
				// first_enter defaults to true, so only the first acceptance reaches the teaching
				// screen; it is set false before navigating, and every later acceptance goes to
				// the live screen.
				boolean firstEnter = SettingsStore.getBoolean("first_enter", true);
				if (firstEnter)
				{
					SettingsStore.putBoolean("first_enter", false);
					TeachFragment.open(true);
				}
				else
				{
					LiveFragment.launch(true);
				}
			}
		});
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before onCreateView, which uses it to scale the disclaimer layout.
		screenAdapter = new ViewScaler(getActivity(), 1080, 1920, 0);
	}
}
