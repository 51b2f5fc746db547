/*
 * Static helpers for the Android UI layer: soft-keyboard control, posting work to the main thread,
 * Glide image loading, toolbar titles, fragment swaps, avatars, presence icons, call-label text
 * and theme lookups. The class holds no state, so the methods can be called in any order, but
 * several build on one another. setRoomAvatar and setMtrxAvatar fall back from setImageView to
 * drawableLetter, and the toolbar title setters pass text through capitalizeText. The Bundle
 * overload of setToolbarTitleAction picks a title and then hands it to the String overload.
 * Methods that touch views must run on the main thread, and runOnUiThread is the way to reach it
 * from other threads.
 */
package com.galvevik.vera.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Size;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.ui.views.GlideTransformationBlur;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class Ui {

    /**
     * Hides the keyboard for the window that the given view is attached to; the view must be
     * attached, because its window token identifies the input session.
     */
    public static void hideSoftKeyboard(View view) {
        ((InputMethodManager)view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Activity activity){
        if(activity == null) {
            Logger.d("Cannot display a softkeyboard. Activity is null");
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggling asks the input method to show itself, with the implicit-only hide flag.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The view must be an EditText or the cast below throws ClassCastException. The phone input
     * type is set before focus and showSoftInput so that the keyboard opens in its number layout.
     */
    public static void showPhoneSoftKeyboard(Activity activity, View view){
        if(activity == null) {
            Logger.d("Cannot display a showPhoneSoftKeyboard. Activity is null");
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ((EditText)view).setInputType(InputType.TYPE_CLASS_PHONE);
        view.requestFocus();
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Run on ui thread
     * @param context
     * @param what
     * @param delay
     */
    public static void runOnUiThread(Context context, Runnable what, long delay){
        // A new Handler on the context's main looper, so the runnable runs on the UI thread
        // whichever thread calls this.
        Handler mainHandler = new Handler(context.getMainLooper());
        // A delay of exactly 0 means a plain post, so the runnable runs on the next pass of the
        // main queue; any other value is passed to postDelayed in milliseconds.
        if(delay == 0){
            mainHandler.post(what);
        }else{
            mainHandler.postDelayed(what ,delay);
        }
    }


    public static void runOnUiThread(Context context, Runnable what){
        Ui.runOnUiThread(context, what, 0);
    }

    public static void showLoginActivity(Context context){
        final Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the existing activities, so login becomes the
        // only screen and Back cannot return to the logged-in UI. NEW_TASK also lets a
        // non-Activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public static void setImageView(Context context, ImageView view, String url){
        // A null or empty url leaves the view untouched, so it keeps whatever image it already
        // shows.
        if(!TextUtils.isEmpty(url)) {
            // No fade animation, and both disk and memory caches are used, so an avatar seen
            // before appears at once.
            RequestOptions options = new RequestOptions()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false);
            Glide.with(context).load(url).apply(options).into(view);
        }
    }

    public static void setBlurImageView(Context context, ImageView view, String url){
        // Same empty-url rule as setImageView; the image is blurred by the bitmap transformation
        // before it is set.
        if(!TextUtils.isEmpty(url)) {
            Glide.with(context)
                    .load(url).apply(RequestOptions.bitmapTransform(new GlideTransformationBlur(10, 3))).into(view);
        }
    }

    /**
     * Meant to be called from an Activity's dispatchTouchEvent. Only ACTION_DOWN is checked, so a
     * touch-down outside the focused EditText clears its focus and closes the keyboard; touches
     * inside it, or with no EditText focused, change nothing.
     */
    public static void hideKeyboardDispatchTouchEvent(Activity activity, MotionEvent ev){
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = activity.getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                // Both sides are in screen-level coordinates: raw touch coordinates against the
                // view's global visible rectangle.
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }


    public static void setFocusAndShowKeyboard(final EditText editText) {
        editText.postDelayed(new Runnable() {
            // Initialised when the runnable is created, so the event time is the moment of the
            // call, 200 ms before the events are sent.
            private long now = SystemClock.uptimeMillis();
            @Override
            public void run() {
                int pos = editText.getSelectionStart();
                // A synthetic down/up tap at (0, 0) gives the EditText focus and opens the
                // keyboard as a real tap would. The tap moves the cursor, so the saved selection
                // start is restored afterwards.
                editText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
                editText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
                editText.setSelection(pos);
            }
        }, 200);
    }

    /** Sizes a dialog's window to 90% of the screen width, as tall as its content, centred; null does nothing. */
    public static void fitDialogWindow(Window window) {
        if (window == null) {
            return;
        }
        Point size = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(size);
        // For example, a 1080 px wide screen gives a 972 px wide window; the cast truncates any
        // fraction.
        window.setLayout((int) (size.x * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    public static Size getScreenSize(Context context){
        if(context == null){
            // A null context yields 0 × 0 rather than throwing, so callers should guard against
            // dividing by these values.
            return new Size(0, 0);
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        return new Size(width, height);
    }


    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value, rounded, to represent px equivalent to dp depending on device density
     */
    public static int dpToPx(Context context, int dp){
        // For example, 15 dp at density 1.5 is 22.5, which Math.round makes 23 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().density));
    }

    /**
     * Prefers the external number, falls back to the displayed number, and returns "" for a null
     * call or when both are null.
     */
    public static String formatDisplayCallRemoteNumber(Call call){
        String remote = "";
        if(call == null){
            return remote;
        }
        Logger.d("formatDisplayCallRemoteNumber " + call.displayedExternalNumber + "/" + call.displayedNumber);
        if(call.displayedExternalNumber != null){
            remote = call.displayedExternalNumber;
        }else if(call.displayedNumber != null){
            remote = call.displayedNumber;
        }
        return remote;
    }

    /**
     * Builds label, then " (via )", then a callback marker for a prompting GSM call. For example,
     * label "Sales" and via "Queue" give "Sales (Queue )". A null label starts from "", and the
     * marker is skipped when context is null.
     */
    public static String formatDisplayCallRemoteLabel(Call call, Context context){
        String remote = "";
        if(call == null){
            return remote;
        }
        if(call.displayedLabel != null){
            remote = call.displayedLabel;
        }
        if(call.displayedVia != null){
            if(!TextUtils.isEmpty(call.displayedVia)) {
                remote += " (" + call.displayedVia + " )";
            }
        }
        if(call.isGSMCall() && call.isPrompting) {
            if (context != null) {
                remote = remote + " (" + context.getApplicationContext().getResources().getString(R.string.text_callback) + ") ";
            }
        }
        return remote;
    }

    /**
     * Unlike the label method, via and the callback marker are exclusive. A non-null via wins even
     * when it is empty, which yields "" and suppresses the marker.
     */
    public static String formatDisplayCallExtraName(Call call, Context context){
        String extraName = "";
        if(call == null){
            return "";
        }

        if(call.displayedVia != null){
            extraName = call.displayedVia;
        }else {

            if (call.isGSMCall() && call.isPrompting) {
                if(context != null) {
                    extraName = context.getApplicationContext().getResources().getString(R.string.text_callback);
                }
            }
        }
        return extraName;
    }

    //---------------------------------------------------------------------------- TOOLBAR HELPERS

    public static void setupToolBar(AppCompatActivity activity, int id){
        Toolbar myToolbar = (Toolbar) activity.findViewById(id);
        activity.setSupportActionBar(myToolbar);
        setupToolBarBackArrowVisible(activity, true);
    }

    public static void setupToolBarBackArrowVisible(AppCompatActivity activity, boolean visible){
        ActionBar ab = activity.getSupportActionBar();
        if(ab != null){
            ab.setDisplayHomeAsUpEnabled(visible);
        }
    }

    /**
     * Only an ASCII first letter triggers the change; the rest is then lower-cased, so "hELLO"
     * becomes "Hello". "1abc" is returned unchanged, and null or empty input is returned as given.
     */
    public static String capitalizeText(String text){
        if(TextUtils.isEmpty(text)){
            return text;
        }

        String letter = text.substring(0, 1); // Get first letter
        if(letter.matches("[a-zA-Z]")){
            String firstLetterCapital = text.substring(0, 1).toUpperCase();
            String restOfTheWord = text.substring(1).toLowerCase();
            return  firstLetterCapital + restOfTheWord;
        }else{
            return text;
        }

    }

    /**
     * Does nothing when the layout has no R.id.label view, so it is safe on screens without the
     * custom title.
     */
    public static void setToolbarTitle(AppCompatActivity activity, int id){
        if(activity.findViewById(R.id.label) != null){
            ((TextView) activity.findViewById(R.id.label)).setText(capitalizeText(activity.getResources().getString(id)));
        }
    }

    /**
     * Hides the normal label and shows label_action instead. Both views must exist, or
     * findViewById returns null and this throws.
     */
    public static void setToolbarTitleAction(AppCompatActivity activity, String title, boolean icon){
        activity.findViewById(R.id.label).setVisibility(View.GONE);
        ((TextView) activity.findViewById(R.id.label_action)).setText(capitalizeText(title));
        activity.findViewById(R.id.label_action).setVisibility(View.VISIBLE);
    }

    public static void setToolbarTitleAction(AppCompatActivity activity, Bundle bundle, String title){
        if(bundle == null){
            return;
        }

        // A missing PICKABLE_ACTION reads as "", which falls to default and keeps the caller's
        // title. Otherwise PICKABLE_DATA is formatted into the matching string, or used directly
        // for new_call.
        switch (bundle.getString("PICKABLE_ACTION","")){
            case "redirect":
                title = String.format(activity.getResources().getString(R.string.contact_title_selectionfor_redirect), bundle.getString("PICKABLE_DATA"));
                break;
            case "addParty":
                title = String.format(activity.getResources().getString(R.string.contact_title_selectionfor_addParty), bundle.getString("PICKABLE_DATA"));
                break;
            case "new_call":
                title = bundle.getString("PICKABLE_DATA");
                break;
            default:
                break;
        }
        
        setToolbarTitleAction(activity, title, true);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0
        // when it is absent, so the method then reports 0 px.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int container, String backstackMarker) {
        // Runs pending transactions first, so a fragment committed just before is already findable
        // by its tag. Without this, two quick calls could both pass the check and add the same
        // screen twice.
        fragmentManager.executePendingTransactions();
        if(fragmentManager.findFragmentByTag(backstackMarker) == null) {
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(container, fragment, backstackMarker);
            // A null back-stack name is fine; Back pops this replace and restores the previous
            // fragment.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }else{
            Logger.d("Ha! blocked double fragment!");
        }
    }

    public static void blockButtonInputTemporarily(View button){
        blockButtonInputTemporarily(button, 500);
    }

    /**
     * Handler() binds to the calling thread's looper, so this must be called on a looper thread,
     * normally the main one. The view stays disabled for time milliseconds, 500 in the
     * one-argument overload.
     */
    public static void blockButtonInputTemporarily(View button, int time) {
        button.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(true);
            }
        }, time);
    }

    public static boolean hasBrowser(Context context){
        if(context == null){
            return false;
        }
        PackageManager pm = context.getPackageManager();
        // Asks which activities can VIEW a browsable https: URI. True only when at least one is
        // found, and false for a null context.
        Intent browserIntent = new Intent("android.intent.action.VIEW");
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        browserIntent.setData(Uri.parse("https://"));
        List<ResolveInfo> list = pm.queryIntentActivities(browserIntent, 0);
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    //-------------------------------------------------------------------------- AVATAR
    public static Drawable drawableLetter(String text){
        // Null or empty text gives an empty letter on a 60 × 60 shape. The colour comes from the
        // palette keyed by the full text, not just the letter.
        String letter = TextUtils.isEmpty(text)?"":text.substring(0, 1).toUpperCase();
        ColorPalette colors = ColorPalette.COLORS;
        return DrawableCircleLetter.builder()
                .beginConfig()
                .width(60)
                .height(60)
                .endConfig()
                .buildRect(letter, colors.getColor(text));
    }

    /**
     * The view must be an ImageView, and room must be non-null. Direct chats show the avatar url
     * or a letter. Other rooms get a fixed icon checked in order: public, announcement, public
     * group, else private.
     */
    public static void setRoomAvatar(Context context, View view, MtrxRoom room){
        Context app = App.getAppContext();
        if(room.isDirectChat ){
            if(!TextUtils.isEmpty(room.urlAvatar)) {
                Ui.setImageView(context, (ImageView) view, room.urlAvatar);
            }else{
                ((ImageView) view).setImageDrawable(Ui.drawableLetter(room.name));
            }
        }else{
            int drawable = R.drawable.private_room;
            if(room.isPublic){
                drawable = R.drawable.public_room;
            }else if(room.isAnnouncement){
                drawable =R.drawable.announcements_room;
            }else if(room.isPublicGroup){
                drawable = R.drawable.group_room;
            }
            ((ImageView) view).setImageDrawable(app.getResources().getDrawable(drawable, context.getTheme()));
        }
    }

    public static void setMtrxAvatar(Context context, View view, String url, String name){
        // With no url and no name the view is left as it was. A url starting with mxc: passes
        // through MtrxControl.resolveURL before loading, and any other url is loaded directly.
        if(url == null || TextUtils.isEmpty(url)){
            if(!TextUtils.isEmpty(name)){
                ((CircleImageView) view).setImageDrawable(Ui.drawableLetter(name));
            }
        }else{
            if(url.startsWith("mxc:")){
                url = MtrxControl.getInstance().resolveURL(url);
            }
            Ui.setImageView(context, (CircleImageView) view, url);
        }
    }

    /**
     * state must be non-null, because switching on a null String throws NullPointerException. Any
     * unlisted state falls back to the available icon.
     */
    public static int getPresenceStateIcon(String state){
        int drawable = R.drawable.presence_available_pressed;
        switch (state){
            case "$professionalActivity$atDesk$available":
                drawable = R.drawable.presence_available_pressed;
                break;
            case "$professionalActivity$atDesk$working":
                drawable = R.drawable.presence_working_pressed;
                break;
            case "$professionalActivity$notAtDesk$lunch":
                drawable = R.drawable.presence_lunch_pressed;
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                drawable = R.drawable.presence_meeting_pressed;
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                drawable = R.drawable.presence_training_pressed;
                break;
            case "$professionalActivity$notAtDesk$travelling":
                drawable = R.drawable.presence_travel_pressed;
                break;
            case "$personalActivity$sick":
                drawable = R.drawable.presence_sick_pressed;
                break;
            case "$personalActivity$holidays":
                drawable = R.drawable.presence_holidays_pressed;
                break;
            case "$personalActivity$away":
                drawable = R.drawable.presence_away_pressed;
                break;
            default:
                break;
        }
        return drawable;
    }

    public static void copyToClipboard(Context context, CharSequence text){
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is stored with an empty label, and a short toast confirms the copy.
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, context.getString(R.string.mtrx_copied_to_clipboard), Toast .LENGTH_SHORT).show();
    }
    
    public static int getThemeAttrColor(Context context,int res){
        // Resolves one attribute against the context's theme. 0 is returned when it is unset, and
        // the finally block recycles the TypedArray even if getColor throws.
        TypedArray attributes = context.obtainStyledAttributes(null, new int[]{res});
        try{
            return attributes.getColor(0, 0);
        }finally {
            attributes.recycle();
        }
    }

    public static int getCurrentThemeId(Context context){
        int id = R.style.AppTheme;
        // Preference 2 maps to ThemeBlack and 3 to ThemeWhite; every other value keeps AppTheme.
        int colorId = Settings.getPreferedTheme(context);
        switch ( colorId ){
            case  2:
                id=R.style.ThemeBlack;
                break;
            case  3:
                id=R.style.ThemeWhite;
                break;
        }
        return id;
    }
}
