package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.ralvavio.iam.AppHarness.OtherClient;
import ru.ralvavio.iam.helpers.ImageCache;

/**
 * The app's own image helpers and widgets as its screens use them: images from the backend in
 * their views, page indicators following their pagers, dialogs showing their texts, and the size
 * rule of the image cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesAndWidgetsTest {

    @Test
    public void giftChooserShowsTheBackendsPicturesUnderTitlesThatFollowThePager() throws Exception {
        AppHarness.acceptLicence();
        OtherClient anna = new OtherClient(55.75, 37.62);
        anna.call("/user/save", "name", "Anna", "sex", "0", "birthday", "1990-05-01");
        String annaId = anna.call("/user/my").getAsJsonObject("response").get("id").getAsString();
        GiftChooserActivity screen = Robolectric.buildActivity(GiftChooserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GiftChooserActivity.class)
                        .putExtras(GiftChooserActivity.getIntentBundle(annaId, false))).setup().get();

        // the first gift's tile shows the round picture the backend serves, at the tile's size
        AppHarness.idleUntil(() -> picture(screen) != null);
        assertEquals(screen.findViewById(R.id.ivGift).getLayoutParams().width, picture(screen).getWidth());

        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        View indicator = screen.findViewById(R.id.indicator);
        assertTrue(pager.getAdapter().getCount() > 1);
        assertEquals(pager.getAdapter().getPageTitle(0), Drawn.by(indicator).underlined());
        pager.setCurrentItem(1, false);
        assertEquals(pager.getAdapter().getPageTitle(1), Drawn.by(indicator).underlined());
    }

    @Test
    public void firstScreenBannersAndTheTransferCodeDialogs() throws Exception {
        FirstAuthActivity screen = AppHarness.acceptLicence();
        ViewPager banners = (ViewPager) screen.findViewById(R.id.bannersPages);
        View indicator = screen.findViewById(R.id.bannersIndicator);
        assertEquals(0, Drawn.by(indicator).filled());
        banners.setCurrentItem(3, false);
        assertEquals(3, Drawn.by(indicator).filled());

        // a code of the wrong length is refused with a note
        screen.findViewById(R.id.btnEnterCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.etCode)).setText("123");
        codeDialog.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.auth_code_len_error)));
        ShadowDialog.getLatestDialog().dismiss();

        // another device's code: the account is taken over, and its profile loads under a progress note
        String code = new OtherClient(55.75, 37.62).call("/client/authcode").getAsJsonObject("response").get("auth_code").getAsString();
        ((EditText) codeDialog.findViewById(R.id.etCode)).setText(code);
        codeDialog.findViewById(R.id.btnOk).performClick();
        AppHarness.idleUntil(() -> codeDialog.findViewById(R.id.btnOkDialog).getVisibility() == View.VISIBLE);
        codeDialog.findViewById(R.id.btnOkDialog).performClick();
        screen.getSupportFragmentManager().executePendingTransactions();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.loading)));
    }

    @Test
    public void imageCacheKeepsTheLastUsedBitmapsWithinItsShareOfMemory() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(1);
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(context);
        params.setMemCacheSizePercent(context, .1f);
        ImageCache cache = new ImageCache(params);
        // 40,000 bytes each: two fit in a tenth of one megabyte, three do not
        Bitmap a = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap c = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        cache.addBitmapToCache("a", a);
        cache.addBitmapToCache("b", b);
        assertSame(a, cache.getBitmapFromMemCache("a"));
        cache.addBitmapToCache("c", c);
        assertNull(cache.getBitmapFromMemCache("b"));
        assertSame(a, cache.getBitmapFromMemCache("a"));
        assertSame(c, cache.getBitmapFromMemCache("c"));
        cache.clearMemCache();
        assertNull(cache.getBitmapFromMemCache("a"));
    }

    private static Bitmap picture(GiftChooserActivity screen) {
        ImageView gift = (ImageView) screen.findViewById(R.id.ivGift);
        return gift != null && gift.getDrawable() != null ? ((BitmapDrawable) gift.getDrawable()).getBitmap() : null;
    }

    private static List<String> texts(Dialog dialog) {
        List<String> res = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), res);
        return res;
    }

    private static void collect(View view, List<String> res) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            res.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), res);
            }
        }
    }

    /** What an indicator draws: its texts and underline, its circles and the filled one. */
    private static class Drawn extends Canvas {
        private final List<String> texts = new ArrayList<>();
        private final List<Float> textLefts = new ArrayList<>();
        private final List<Float> circles = new ArrayList<>();
        private float underline = Float.NaN;
        private float fill = Float.NaN;

        static Drawn by(View indicator) {
            Drawn canvas = new Drawn();
            indicator.draw(canvas);
            return canvas;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            textLefts.add(x);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            underline = left;
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            if (paint.getColor() == 0xFFFFFFFF) {
                fill = cx;
            } else if (!circles.contains(cx)) {
                circles.add(cx);
            }
        }

        String underlined() {
            return texts.get(textLefts.indexOf(underline));
        }

        int filled() {
            return circles.indexOf(fill);
        }
    }
}
