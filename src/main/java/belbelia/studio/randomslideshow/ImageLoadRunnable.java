/*
 * Loads one slideshow image into the main view and is posted to the UI thread by runSlideshow. It
 * starts a Glide request that skips both caches and is sized to the screen, with ImageLoadTarget
 * receiving the drawable.
 */
package belbelia.studio.randomslideshow;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

class ImageLoadRunnable implements Runnable {
    final SlideshowActivity slideshow;
    final Uri uri;
    final int width, height;
    final ImageView imageView;

    ImageLoadRunnable(SlideshowActivity slideshow, Uri uri, int width, int height, ImageView imageView) {
        this.slideshow = slideshow;
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.imageView = imageView;
    }

    @Override
    public void run() {
        if (!slideshow.stopped) {
            Glide.with(slideshow.activity).load(uri)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(width, height))
                    .into(new ImageLoadTarget(this));
        }

        // This runs while the load is still pending; zoomed keeps the main view hidden behind the
        // open PhotoView.
        if (!slideshow.zoomed) imageView.setVisibility(View.VISIBLE);
    }
}
