/*
 * Provides image helpers: choosing a power-of-two sample size so a bitmap decodes near a requested
 * size, decoding a resource at that size, and mapping a social media name or link to a drawable
 * icon. It also holds background image dimension constants and the lowercase tags that the icon
 * matching looks for.
 */
package com.beldavio.sound.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beldavio.sound.R;

public class ImageUtil {

    public static final int BG_IMAGE_REDUCER = 5;
    public static final int BG_IMAGE_HEIGHT = 2731;
    public static final int BG_IMAGE_WIDTH = 4096;


    // Media Tags
    public static final String MEDIA_TAG_YOUTUBE = "youtube";
    public static final String MEDIA_TAG_FACEBOOK = "facebook";
    public static final String MEDIA_TAG_GOOGLE_PLUS = "googleplus";
    public static final String MEDIA_TAG_INSTAGRAM = "instagram";
    public static final String MEDIA_TAG_PINTEREST = "pinterest";
    public static final String MEDIA_TAG_TWITTER = "twitter";


    private ImageUtil() {
    }

    /**
     * Reads outWidth and outHeight from options filled by a bounds-only decode. It doubles the
     * sample size while both half-dimensions divided by it still exceed the request, so the
     * decoded image stays at least as large as requested on both sides. For example, 4096x2731
     * with a request of 819x546 gives half sizes 2048 and 1365; at 1 and 2 both still exceed the
     * request, and at 4 the height 341 falls below 546, so 4 is returned. An image already within
     * the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills in the dimensions without allocating pixels, which
        // calculateInSampleSize needs. The flag must be turned off again before the real decode,
        // or no bitmap comes back.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * A null mediaName or url throws NullPointerException from replaceAll. Only the youtube tag is
     * also looked for in the url; the other icons match on the name alone. The first match in this
     * order wins, so "Facebook and Twitter" yields the facebook icon, and no match gives the
     * default icon.
     */
    public static int DrawableMediaIcon(String mediaName, String url) {
		/*
		 * Some names contains with space as 'Google plus'
		 * so use this method to remove the space from media names
		 */
        mediaName = mediaName.replaceAll(" ", "");
        url = url.replaceAll(" ", "");
		/*
		 * it helps to differentiate same media but different names
		 * like YOUTUBE and Youtube
		 */
        mediaName = mediaName.toLowerCase();
        url = url.toLowerCase();

        if (mediaName.contains(MEDIA_TAG_YOUTUBE) || url.contains(MEDIA_TAG_YOUTUBE)) {
            return R.drawable.social_media_youtube;
        } else if (mediaName.contains(MEDIA_TAG_FACEBOOK)) {
            return R.drawable.social_media_facebook;
        } else if (mediaName.contains(MEDIA_TAG_GOOGLE_PLUS)) {
            return R.drawable.social_media_googleplus;
        } else if (mediaName.contains(MEDIA_TAG_INSTAGRAM)) {
            return R.drawable.social_media_instagram;
        } else if (mediaName.contains(MEDIA_TAG_PINTEREST)) {
            return R.drawable.social_media_pinterest;
        } else if (mediaName.contains(MEDIA_TAG_TWITTER)) {
            return R.drawable.social_media_twitter;
        } else {
            return R.drawable.social_media_default;
        }
    }
}
