/*
 * Supplies the pages of a ViewPager from a list of onboarding items. Each page is inflated from
 * one layout, filled with its item's image, title and description, and added to the container. The
 * page view is returned as its own key, so the pager can match it back to the view and later
 * remove it.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.galvevik.vera.R;
import com.galvevik.vera.ui.views.OnBoardItem;

import java.util.ArrayList;

public class OnBoardAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<OnBoardItem> onBoardItems;

    public OnBoardAdapter(Context context, ArrayList<OnBoardItem> items) {
        mContext = context;
        // A null list gives zero pages instead of failing in getCount. Otherwise the list is
        // copied, so later changes to the caller's list cannot change the page count the pager was
        // given.
        onBoardItems = (items == null) ? new ArrayList<>(0) : new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return onBoardItems.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // attachToRoot is false because the view is added to the container explicitly below.
        View view = LayoutInflater.from(mContext).inflate(R.layout.onboard_item, container, false);

        OnBoardItem currentItem = onBoardItems.get(position);
        ((ImageView) view.findViewById(R.id.on_boarding_image)).setImageResource(currentItem.image);
        ((TextView) view.findViewById(R.id.on_boarding_title)).setText(currentItem.title);
        ((TextView) view.findViewById(R.id.on_boarding_desciption)).setText(currentItem.description);

        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // This identity check works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast requires the root of onboard_item to be a ConstraintLayout; any other root type
        // throws ClassCastException here.
        container.removeView((ConstraintLayout) object);
    }
}
