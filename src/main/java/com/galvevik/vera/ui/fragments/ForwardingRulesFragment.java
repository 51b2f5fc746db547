/*
 * Shows forwarding rules as a vertical list: the inflated layout root is used directly as the
 * RecyclerView, given a linear layout manager and a fresh adapter, and each ForwardingRules event
 * delivered on the main thread hands its values to that adapter.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ForwardingRules;
import com.galvevik.vera.ui.adapters.ForwardingRuleRecyclerViewAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForwardingRulesFragment extends EventBusSubscriberFragment {

    ForwardingRuleRecyclerViewAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forwardingrule_list, container, false);
        Context context = view.getContext();
        // The cast requires fragment_forwardingrule_list to have a RecyclerView as its root
        // element; any other root type throws ClassCastException here.
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new ForwardingRuleRecyclerViewAdapter();
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ForwardingRules rules) {
        // A failed fetch leaves whatever rules the adapter already holds on screen instead of
        // clearing the list.
        if (!rules.failedFetch) {
            mAdapter.setValues(rules);
        }
    }
}
