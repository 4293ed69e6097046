/*
 * Checks that AspectRatioImageView takes its size from the adjust mode, widthRatio and the parent
 * whose id is given by parentId. Every case uses a 200×100 bitmap measured under an exact 300×300
 * spec. It also reads Glide's private decode format by reflection.
 */
package net.mivorio.dev546104.app954999;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * An activity is built only to supply themed resources for the view. parentId always names
     * R.id.list, and an ancestor is attached only when one is given.
     */
    private static AspectRatioImageView measure(String adjust, String widthRatio, FrameLayout ancestor) {
        Activity activity = Robolectric.buildActivity(Launcher000.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, "@id/list")
                .build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        if (ancestor != null) {
            ancestor.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesItselfByModeAndRatios() {
        // With both dimensions adjusted at ratio 1, the width is 300 and the height follows the
        // bitmap's 2:1 shape: 300·100/200 = 150.
        AspectRatioImageView both = measure("width|height", "1", null);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = measure("width", "1", null);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // Only the height is held at 300, so the width becomes 300·200/100 = 600, beyond the 300
        // px spec.
        AspectRatioImageView height = measure("height", "1", null);
        assertEquals(600, height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());

        // Half of a 400 px wide ancestor limits the width to 200.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id matches parentId "@id/list". The ancestor is never measured, so its 400 px width
        // is set only through these layout params. The width becomes 400·0.5 = 200 and the height
        // 200·100/200 = 100.
        ancestor.setId(R.id.list);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView limited = measure("width|height", "0.5", ancestor);
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());
    }

    @Test
    public void glideTakesTheDecodeFormatFromGlideConfiguration() throws Exception {
        // getDecodeFormat is not public, so it is read by reflection. Glide.get builds the shared
        // instance on first use, so the value is the one set when it was built.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888,
                getDecodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
