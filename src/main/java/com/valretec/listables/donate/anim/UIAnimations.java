/*
 * Static builders for view animations. Every call creates and returns new animation objects, so
 * callers can start them independently. The slides move one full parent height on the y axis, and
 * popAndFadeInWithDelay combines the delayed fade and scale builders into one set.
 */
package com.valretec.listables.donate.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class UIAnimations {

	public static Animation inSlideAnim() {
		// Starts one parent height below its final place and ends at that place. The 350 ms start
		// offset plus the 350 ms duration means it ends 700 ms after start.
		Animation slideUp = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, 
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 1.0f, 
				Animation.RELATIVE_TO_PARENT, 0);
		slideUp.setStartOffset(350);
        slideUp.setDuration(350);
        slideUp.setInterpolator(new OvershootInterpolator(.8f));
		return slideUp;
	}

	public static Animation outSlideAnim() {
        // Reverse path of inSlideAnim, with no start offset. The anticipate interpolator at
        // tension 0.5 first backs up slightly, then overshoots past the end.
        Animation slideDown = new TranslateAnimation(
                                         Animation.RELATIVE_TO_PARENT, 0, 
                                         Animation.RELATIVE_TO_PARENT, 0,
                                         Animation.RELATIVE_TO_PARENT, 0, 
                                         Animation.RELATIVE_TO_PARENT, 1.0f);
        slideDown.setDuration(350);
        slideDown.setInterpolator(new AnticipateOvershootInterpolator(.5f));
        return slideDown;
	}
	
	public static Animation inFadeAnim() {
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(350);
        fadeIn.setInterpolator(new LinearInterpolator());
        return fadeIn;
	}
	
	public static AnimationSet popAndFadeInWithDelay(long delayMilliseconds) {
		// Passing false keeps each child's own interpolator. With a delay of 100, the fade runs
		// from 100 to 300 ms and the scale from 100 to 450 ms, so the fade finishes first.
		AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(inFadeAnimWithDelay(delayMilliseconds));
		animSet.addAnimation(inScaleWithDelay(delayMilliseconds));
		return animSet;
	}
	
	public static Animation inFadeAnimWithDelay(long delayMilliseconds) {
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setStartOffset(delayMilliseconds);
        fadeIn.setDuration(200);
        fadeIn.setInterpolator(new LinearInterpolator());
        return fadeIn;
	}

	public static Animation inScaleWithDelay(long delayMilliseconds) {
		// Grows from 10% to full size about the view's own centre.
		Animation scaleInAnimation = new ScaleAnimation(
                0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleInAnimation.setStartOffset(delayMilliseconds);
		scaleInAnimation.setDuration(350);
		scaleInAnimation.setInterpolator(new OvershootInterpolator(1.2f));
		return scaleInAnimation;
	}
}
