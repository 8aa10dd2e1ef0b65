/*
 * Listens to the image load of one Fresco drawee and builds the controller that performs it. The
 * caller sets the target view and source uri, then calls createDraweeController and hands the
 * result to the drawee. Load results are forwarded to the optional Listener, and a failed load
 * also hides the view.
 */
package com.beldavio.sound.view;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Registered as the controller listener of the controllers it builds, so the two overridden
 * callbacks run for those loads.
 */
public class CustomFrescoController extends BaseControllerListener<ImageInfo> {

    private SimpleDraweeView view;
    private Listener listener;
    private Uri uri;

    public CustomFrescoController(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
        if (listener != null) {
            listener.onFinalImageSet(id, imageInfo, anim);
        }
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
        // INVISIBLE keeps the view's layout space while hiding the broken image; setView must have
        // been called before a failure can arrive, or this line throws.
        view.setVisibility(View.INVISIBLE);
        if (listener != null) {
            listener.onFailure(id, throwable);
        }
    }

    public SimpleDraweeView getView() {
        return view;
    }

    public void setView(SimpleDraweeView view) {
        this.view = view;
    }

    /**
     * Reads uri through createImageRequest at call time, so setUri must come first; animated
     * images start playing once set.
     */
    public DraweeController createDraweeController() {
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        builder.setControllerListener(this);
        builder.setImageRequest(createImageRequest());
        builder.setAutoPlayAnimations(true);
        return builder.build();
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public ImageRequest createImageRequest() {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        // Lets the pipeline show partial decodes of progressive images while the rest loads.
        builder.setProgressiveRenderingEnabled(true);
        return builder.build();
    }

    public interface Listener {
        void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable);

        void onFailure(String id, Throwable throwable);
    }
}
