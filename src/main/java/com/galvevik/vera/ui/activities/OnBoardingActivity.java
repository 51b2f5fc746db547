/*
 * Shows a swipeable sequence of onboarding pages chosen by integer codes in the launching intent,
 * then moves on to the main screen or returns to the caller. onCreate turns the codes 1, 3 and 4
 * into OnBoardItems, which OnBoardAdapter then shows in a ViewPager. With exactly one page, a
 * single "got it" button is shown. Otherwise, previous and next buttons and a row of dots follow
 * the selected page through a page-change listener. The previousPos field decides when the next
 * button's label flips between next and exit. Each time the activity stops, onStop reports the
 * requested pages to OnBoardingHandler as displayed.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.galvevik.vera.R;
import com.galvevik.vera.ui.adapters.OnBoardAdapter;
import com.galvevik.vera.ui.views.OnBoardItem;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.OnBoardingHandler;

import java.util.ArrayList;

public class OnBoardingActivity extends BaseActivity {

    public static final String ONBOARDING_PAGES = "onBoardingPages";
    private LinearLayout dotsLayout;
    private ImageView[] dotsImageView;
    private OnBoardAdapter adapter;
    /**
     * The 1-based position of the last selected page. It starts at 1 because the listener is
     * attached after setCurrentItem(0), so the first page never reports itself.
     */
    private int previousPos = 1;
    private ArrayList<OnBoardItem> onBoardItems = new ArrayList<>();
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        bundle = getIntent().getExtras();
        if (bundle != null) {
            // The array order becomes the page order. Codes other than 1, 3 and 4 add nothing, and
            // a repeated code adds its page again.
            int[] plugins = bundle.getIntArray(ONBOARDING_PAGES);
            if (plugins != null) {
                for (int plugin : plugins) {
                    // Page 1 is built from already-resolved strings, because its description has
                    // the application name formatted into it. Pages 3 and 4 pass resource ids
                    // along with this context.
                    if (plugin == 1)
                        onBoardItems.add(new OnBoardItem(R.drawable.onboard_page1,
                                getString(R.string.onboarding_page1_title),
                                String.format(getString(R.string.onboarding_page1_description),
                                        getString(R.string.application_name))));
                    if (plugin == 3)
                        onBoardItems.add(new OnBoardItem(this, R.drawable.onboard_page3,
                                R.string.onboarding_page3_title,
                                R.string.onboarding_page3_description));
                    if (plugin == 4)
                        onBoardItems.add(new OnBoardItem(this, R.drawable.onboard_page4,
                                R.string.onboarding_page4_title,
                                R.string.onboarding_page4_description));
                }
            }
        }

        // An empty list does not count as one item, so it takes the two-button path, and initDots
        // then leaves the activity through gotIt.
        final boolean onlyOneItem = onBoardItems.size() == 1;

        final Button previousButton = (Button) findViewById(R.id.on_boarding_previous_button);
        final Button nextButton = (Button) findViewById(R.id.on_boarding_next_button);
        final Button gotItButton = (Button) findViewById(R.id.on_boarding_got_it_button);

        dotsLayout = (LinearLayout) findViewById(R.id.on_boarding_pager_dots_layout);

        if (onlyOneItem) {
            ((ConstraintLayout) findViewById(R.id.on_boarding_one_buttons_layout)).
                    setVisibility(View.VISIBLE);
            findViewById(R.id.on_boarding_two_buttons_layout).setVisibility(View.GONE);
        } else {
            ((ConstraintLayout) findViewById(R.id.on_boarding_one_buttons_layout)).
                    setVisibility(View.GONE);
            findViewById(R.id.on_boarding_two_buttons_layout).setVisibility(View.VISIBLE);
        }

        adapter = new OnBoardAdapter(this, onBoardItems);

        final ViewPager viewPager = findViewById(R.id.on_boarding_pager);

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        // With a single page, only the got-it button gets a listener. The previous and next
        // buttons and the dots are never set up.
        if (onlyOneItem)
            gotItButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotIt();
                }
            });

        if (!onlyOneItem) {
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Resets every dot and then highlights the selected one. dotsImageView is
                    // filled by initDots at the end of onCreate, before any page can be selected.
                    for (int i = 0; i < onBoardItems.size(); i++)
                        dotsImageView[i].setImageDrawable(getResources()
                                .getDrawable(R.drawable.non_selected_item_dot, getTheme()));

                    dotsImageView[position].setImageDrawable(getResources().
                            getDrawable(R.drawable.selected_item_dot, getTheme()));

                    previousButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

                    // The label flips to exit only when moving forward from the second-to-last
                    // page. With 3 pages, going from position 1 (previousPos 2) to position 2
                    // gives 3 == 3 and 2 == 2.
                    if (position + 1 == onBoardItems.size() &&
                            previousPos == onBoardItems.size() - 1)
                        nextButton.setText(R.string.onboarding_button_exit);

                    // Going back from the last page restores the next label. With 3 pages, moving
                    // from position 2 (previousPos 3) to position 1 gives 2 == 2 and 3 == 3.
                    if (position + 1 == onBoardItems.size() - 1 &&
                            previousPos == onBoardItems.size())
                        nextButton.setText(R.string.onboarding_button_next);

                    previousPos = position + 1;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the last page, nextPos equals the page count, so the button leaves the
                    // activity instead of moving past the end.
                    int nextPos = viewPager.getCurrentItem() + 1;
                    if (nextPos == onBoardItems.size())
                        gotIt();
                    else viewPager.setCurrentItem(nextPos);
                }
            });

            initDots();
        }
    }

    /**
     * When this activity is the task root, finishing would leave nothing behind it, so it
     * navigates to the main activity. Otherwise it finishes and the launching screen shows again.
     */
    private void gotIt() {
        if (isTaskRoot())
            NavigateTo.mainActivity(OnBoardingActivity.this);
        else OnBoardingActivity.this.finish();
    }

    private void initDots() {
        // With no pages there is nothing to show, so the activity leaves at once and dotsImageView
        // stays unset.
        if (onBoardItems.size() == 0) {
            gotIt();
            return;
        }

        dotsImageView = new ImageView[onBoardItems.size()];

        for (int i = 0; i < onBoardItems.size(); i++) {
            dotsImageView[i] = new ImageView(OnBoardingActivity.this);
            dotsImageView[i].setImageDrawable(getResources()
                    .getDrawable(R.drawable.non_selected_item_dot, getTheme()));
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the gap between dots does not scale with screen density.
            params.setMargins(6, 0, 6, 0);
            dotsLayout.addView(dotsImageView[i], params);
        }

        // The first dot starts highlighted to match setCurrentItem(0), because no page-selected
        // callback arrives for that page.
        dotsImageView[0].setImageDrawable(getResources()
                .getDrawable(R.drawable.selected_item_dot, getTheme()));

        if (onBoardItems.size() == 1) {
            dotsLayout.setVisibility(View.GONE);
            findViewById(R.id.on_boarding_one_buttons_layout).setVisibility(View.VISIBLE);
        } else {
            dotsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.on_boarding_two_buttons_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, including when the user leaves partway through, so the pages count
        // as displayed either way. The same code array that built the pages is passed on. Without
        // extras, the overload that takes no codes is used.
        if (bundle != null) {
            int[] plugins = bundle.getIntArray(ONBOARDING_PAGES);
            if (plugins != null)
                OnBoardingHandler.setHasBeenDisplayed(this, plugins);
        } else OnBoardingHandler.setHasBeenDisplayed(this);
    }
}
