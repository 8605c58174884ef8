package belbelia.studio.randomslideshow;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.r.j.g;
import com.bumptech.glide.r.k.d_2;

/**
 * Sets the given drawable on the slide's view and starts the fade-in at that moment, using the
 * slideshow's fade length.
 */
class ImageLoadTarget extends g<Drawable> {
    final ImageLoadRunnable runnable;

    ImageLoadTarget(ImageLoadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void c(Drawable resource, d_2<? super Drawable> transition) {
        runnable.imageView.setImageDrawable(resource);

        // Fade in
        runnable.slideshow.fadeInAnimation.setDuration(runnable.slideshow.getSlideDuration());
        // The duration is 0 when fading is off, so the animation is instant.
        runnable.imageView.startAnimation(runnable.slideshow.fadeInAnimation);
    }
}
