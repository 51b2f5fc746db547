package com.galvevik.vera.ui.fragments;

import androidx.fragment.app.Fragment;

import com.galvevik.vera.utils.AnnotationUtils;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base of the fragments that listen on EventBus. A subclass with @Subscribe methods is registered
 * between onStart and onStop, so its handlers only run while its view exists. A subclass without
 * any is never registered, since EventBus refuses such a class.
 */
public abstract class EventBusSubscriberFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        if (AnnotationUtils.isAnnotationPresent(this, Subscribe.class)
                && !EventBus.getDefault().isRegistered(this)) {
            Logger.d("Register EventBus " + this);
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
