/*
 * Starts a stored animation on a view held only through a weak reference, so keeping this Runnable
 * does not stop the view from being collected.
 */
package com.Torvevio.Tamer.Hossni;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{
	private final WeakReference viewRef;
	private final Animation animation;

	public AnimationStarter(View view, Animation anim) {
		viewRef = new WeakReference(view);
		animation = anim;
	}

	@Override
	public final void run() {
		View view = (View) viewRef.get();
		Animation anim = animation;

		// The start is skipped if the view was collected, no animation was given, or the view is
		// GONE.
		if (view != null && anim != null && view.getVisibility() != View.GONE) {
			view.startAnimation(anim);
		}
	}
}
