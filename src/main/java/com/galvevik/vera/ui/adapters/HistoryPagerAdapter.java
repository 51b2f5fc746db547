/*
 * Provides the history screen's pages: call logs at index 0 and voicemails at index 1. Each
 * fragment is created on first request and then reused. The page count comes from the caller
 * rather than from the switch cases.
 */
package com.galvevik.vera.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galvevik.vera.ui.fragments.CallLogsFragment;
import com.galvevik.vera.ui.fragments.VoiceMailsFragment;
import com.galvevik.vera.utils.Logger;

public class HistoryPagerAdapter extends FragmentPagerAdapter
{
	// -- Data Members --//
	private int mNumOfTabs;
	private CallLogsFragment callLogsFragment = null;
	private VoiceMailsFragment voiceMailsFragment = null;


	// -- Constructor -- //
	public HistoryPagerAdapter(FragmentManager fm, int numOfTabs)
	{
		super(fm);
		// A count above 2 would make the pager request index 2, which reaches the default case. A
		// count of 1 shows only the call logs.
		mNumOfTabs = numOfTabs;
	}


	@Override
	public Fragment getItem(int position)
	{
		switch (position) {
			case 1:
				if(voiceMailsFragment == null)
				{
					voiceMailsFragment = new VoiceMailsFragment();
				}

				return voiceMailsFragment;

			case 0:
				if(callLogsFragment == null)
				{
					callLogsFragment = new CallLogsFragment();
				}

				return callLogsFragment;

			default:
				// Unknown positions log a warning and return null.
				Logger.w("WT? History adapter position "+position+"unknown.");

				return null;
		}
	}

	@Override
	public int getCount()
	{
		return mNumOfTabs;
	}
}
