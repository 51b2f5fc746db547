/*
 * Supplies two pages of GroupCallLogsFragment to a pager: index 0 holds calls not yet processed
 * and index 1 holds all calls. Each fragment is created the first time its page is requested,
 * given its page index as the "position" argument, and cached in a field so later requests reuse
 * the same instance.
 */
package com.galvevik.vera.ui.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galvevik.vera.ui.fragments.GroupCallLogsFragment;
import com.galvevik.vera.utils.Logger;

public class GroupCallLogsPagerAdapter extends FragmentPagerAdapter
{
    // -- Data members -- //
    private GroupCallLogsFragment notProcessedFragment;
    /**
     * Both fields stay null until getItem first asks for their page.
     */
    private GroupCallLogsFragment allCallsFragment;


    // -- Constructor -- //
    public GroupCallLogsPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }


    // -- Set up the view pager -- //
    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 1 : // All calls
                if (null == allCallsFragment)
                {
                    Bundle args = new Bundle();
                    // The fragment reads this page index to know which of the two lists it serves.
                    args.putInt("position", 1);
                    allCallsFragment = new GroupCallLogsFragment();
                    allCallsFragment.setArguments(args);
                }

                return allCallsFragment;

            case 0 : // Not Processed
                if (null == notProcessedFragment)
                {
                    Bundle args = new Bundle();
                    args.putInt("position", 0);
                    notProcessedFragment = new GroupCallLogsFragment();
                    notProcessedFragment.setArguments(args);
                }

                return notProcessedFragment;

            default:
                // A position outside 0 and 1 logs a warning and returns null. getCount reports 2,
                // so the pager itself only asks for 0 and 1.
                Logger.w("WT? adapter position " + position + "unknown.");
                return null;
        }
    }

    @Override
    public int getCount()
    {
        // Fixed at two pages to match the two switch cases.
        return 2;
    }

}
