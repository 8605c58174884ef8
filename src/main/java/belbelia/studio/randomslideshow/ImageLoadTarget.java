/*
 * Receives the drawable from ImageLoadRunnable's Glide request and sets it on that runnable's
 * view. It then starts the activity's shared fade-in, timed by getFadeDuration (0 when fading is
 * off).
 */
package belbelia.studio.randomslideshow;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

class ImageLoadTarget extends CustomTarget<Drawable> {
    final ImageLoadRunnable runnable;

    ImageLoadTarget(ImageLoadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        runnable.imageView.setImageDrawable(resource);

        // Fade in
        runnable.slideshow.fadeInAnimation.setDuration(runnable.slideshow.getFadeDuration());
        runnable.imageView.startAnimation(runnable.slideshow.fadeInAnimation);
    }

    /**
     * When Glide clears the request, the view keeps its current drawable.
     */
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }
}
