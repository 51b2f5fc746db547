/*
 * Static helpers that run one-shot property animations on a view: a fade in from transparent, a
 * fade out from the current alpha, and an eased vertical slide. Each helper returns at once on a
 * null view. Each starts an ObjectAnimator without keeping a reference to it. The fade-out
 * variants can hide the view once the animation ends.
 */
package com.galvevik.vera.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Reusable animation
 */
public class Animate { 

	public static void fadeIn(View view) { 

		if(view==null){
			return;
		}

		view.setVisibility(View.VISIBLE);
		// Alpha is forced to 0 first, so the fade always starts transparent even if the view was
		// already shown.
		view.setAlpha(0f);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
		fadeIn.setDuration(330);
		fadeIn.start();

	}

	public static void fadeIn(View view, int duration) { 
		// Delegates with a target alpha of 1, which is fully opaque.
		fadeIn(view, duration, 1);
	}

	public static void fadeIn(View view, int duration, float finalAlpha) { 

		if(view==null){
			return;
		}

		view.setVisibility(View.VISIBLE);
		view.setAlpha(0f);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, finalAlpha);
		fadeIn.setDuration(duration);
		fadeIn.start();

	}

	public static void fadeOut(final View view, boolean asGone) { 

		if(view==null){
			return;
		}

		// The fade starts from the current alpha rather than 1, so a half-faded view does not jump
		// before fading.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f);
		fadeOut.setDuration(330);
		fadeOut.start();

		if(asGone){
			fadeOut.addListener( new AnimatorListenerAdapter(){

				@Override
				public void onAnimationEnd(Animator animation) {				
					super.onAnimationEnd(animation);
					// The view becomes INVISIBLE, which keeps its layout space.
					view.setVisibility(View.INVISIBLE);
				}

			});
		}

	}

	public static void fadeOut(final View view, final Runnable onAnimationEnd) { 

		if(view==null){
			return;
		}

		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f);
		fadeOut.setDuration(330);
		fadeOut.start();

		if(onAnimationEnd!=null){
			fadeOut.addListener( new AnimatorListenerAdapter(){
				@Override
				public void onAnimationEnd(Animator animation) {			
					// The view is hidden before the callback runs, so the callback sees it
					// invisible. With a null callback the view stays VISIBLE at alpha 0.
					view.setVisibility(View.INVISIBLE);
					onAnimationEnd.run();
				}

			});
		}

	}

	public static void translateY(int from, int to, View view, int duration) { 

		if(view==null){
			return;
		}

		// setY places the view at an absolute position first. The animator then eases translationY
		// from its current value to the target, for example to 200 over 300 ms.
		view.setY(from);
		ObjectAnimator animation = ObjectAnimator.ofFloat(view, "translationY", to);
		animation.setDuration(duration);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.start(); 

	}

}
