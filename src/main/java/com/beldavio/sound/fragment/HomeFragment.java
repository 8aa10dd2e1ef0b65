/*
 * Home tab screen: a full background image and five buttons that open the gear, glossary and
 * organization search screens. onCreateView inflates the layout, calls setBackground to build or
 * reuse a processed background bitmap, then wires the buttons through setButtonListeners. The
 * processed bitmap is held in a static field, so once built it is shared by every later instance.
 * onResume reports the screen to the host's analytics when the host is a BaseActivity.
 */
package com.beldavio.sound.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldavio.sound.R;
import com.beldavio.sound.activity.BaseActivity;
import com.beldavio.sound.activity.GearsActivity;
import com.beldavio.sound.activity.GlossaryActivity;
import com.beldavio.sound.activity.OrganizationSearchActivity;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.util.ImageUtil;
import com.beldavio.sound.util.SystemUiHelper;
import com.beldavio.sound.view.TabIndicator;

import timber.log.Timber;

public class HomeFragment extends Fragment {

    private static final String LOG_TAG = "HomeFragment";

    private ImageView mBackgroundImage;

    private View mButtonGears;

    private View mButtonGlossarySearch;

    private View mButtonResellerSearch;

    private View mButtonIntegratorSearch;

    private View mButtonRentalSearch;

    /**
     * Shared by all instances; it stays null if building fails, so the next view creation tries
     * again.
     */
    private static Bitmap sBgBitmapImage;

    /**
     * Label and icon for the home tab.
     */
    public static final TabIndicator INDICATOR = new TabIndicator(R.string.tab_home, R.drawable.ic_home);

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_home, container, false);

        mBackgroundImage = (ImageView) inflatedView.findViewById(R.id.imageView);

        setBackground();

        mButtonGears = inflatedView.findViewById(R.id.button_gears);

        mButtonGlossarySearch = inflatedView.findViewById(R.id.button_glossary);

        mButtonResellerSearch = inflatedView.findViewById(R.id.button_reseller);

        mButtonIntegratorSearch = inflatedView.findViewById(R.id.button_integrator);

        mButtonRentalSearch = inflatedView.findViewById(R.id.button_rental);

        setButtonListeners();

        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();

        // Analytics is logged only when the host is a BaseActivity; other hosts skip it.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).getApplicationAnalytic().logPresentedDisplay(getString(R.string.tab_home));
        }

    }

    /**
     * Builds the bitmap only when the static cache is empty, then shows whatever the cache holds.
     * If the build threw, that is null and the image is cleared.
     */
    private void setBackground() {
        if (sBgBitmapImage == null) {
            try {
                Drawable drawable = SystemUiHelper.getDrawable(getContext(), R.drawable.background_image);

                // With a scale factor of 1 the working size equals the drawable's intrinsic size,
                // so 1080x1920 stays 1080x1920.
                int scaleFactor = 1;

                int originalWidth = drawable.getIntrinsicWidth() / scaleFactor;

                int originalHeight = drawable.getIntrinsicHeight() / scaleFactor;

                int reqWidth = originalWidth;

                int reqHeight = originalHeight;

                Resources res = getResources();

                // Decoded from the resource with the intrinsic size as the requested size; its
                // actual size is read back below rather than assumed.
                Bitmap workingBitmap = ImageUtil.decodeSampledBitmapFromResource(res, R.drawable.background_image, reqWidth, reqHeight);

                final Paint paint = new Paint();
                // Filtering smooths the stretch applied when the cropped source is drawn into the
                // full-size target.
                paint.setFilterBitmap(true);

                // A blank ARGB_8888 target at the intrinsic size, which the canvas draws into.
                Bitmap mutableBitmap = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);

                RectF rectF = new RectF(0, 0, originalWidth, originalHeight);
                Canvas canvas = new Canvas(mutableBitmap);
                Path path = new Path();
                path.addRect(rectF, Path.Direction.CW);
                // Clipping to the whole bitmap rectangle keeps drawing inside the target.
                canvas.clipPath(path);

                // Skip the top 20 pixels of the source image
                Rect sourceRect = new Rect(0, 20, workingBitmap.getWidth(), workingBitmap.getHeight());

                // The source, less its top rows, is stretched to fill the whole target. A
                // 1080x1920 source keeps rows 20 to 1920, 1900 rows, spread over 1920 rows.
                Rect destinationRect = new Rect(0, 0, originalWidth, originalHeight);

                canvas.drawBitmap(workingBitmap, sourceRect, destinationRect, paint);

                Matrix matrix = new Matrix();
                // A scale of 1 by 1 keeps the result the same size as the target bitmap.
                matrix.postScale(1, 1);

                sBgBitmapImage = Bitmap.createBitmap(mutableBitmap, 0, 0, originalWidth, originalHeight, matrix, true);
            } catch (Exception e) {
                // Any exception while building is logged and leaves the cache null.
                Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
            }
        }

        mBackgroundImage.setImageBitmap(sBgBitmapImage);
    }

    /**
     * Each button starts its screen with a new Intent from the host activity.
     */
    private void setButtonListeners() {
        mButtonGears.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(getActivity(), GearsActivity.class);
                startActivity(intent);
            }
        });

        mButtonGlossarySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(getActivity(), GlossaryActivity.class);
                startActivity(intent);
            }
        });

        // The three organization buttons open the same search screen and differ only in the
        // OrganizationType extra it receives.
        mButtonResellerSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(getActivity(), OrganizationSearchActivity.class);
                intent.putExtra(OrganizationSearchActivity.SELECTED_ORGANIZATION_TYPE, OrganizationType.RESELLER);
                startActivity(intent);
            }
        });

        mButtonIntegratorSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(getActivity(), OrganizationSearchActivity.class);
                intent.putExtra(OrganizationSearchActivity.SELECTED_ORGANIZATION_TYPE, OrganizationType.INTEGRATOR);
                startActivity(intent);
            }
        });

        mButtonRentalSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(getActivity(), OrganizationSearchActivity.class);
                intent.putExtra(OrganizationSearchActivity.SELECTED_ORGANIZATION_TYPE, OrganizationType.RENTAL);
                startActivity(intent);
            }
        });
    }
}
