/*
 * Switches a screen between a loading view and its content, reads and caches the display size, and
 * wraps two small view chores. The switching methods expect views with ids loadingContainer and
 * mainContentContainer and come in pairs for a View root and for an Activity.
 */
package ru.ralvavio.iam.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;

public class LayoutHelper {

    /**
     * -1 means not yet read; the getters fill these from the default display on first use and keep
     * them afterwards.
     */
    private static int sScreenWidth = -1;
    private static int sScreenHeight = -1;

    public static void hideContentShowLoading(View parent) {
        parent.findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
        parent.findViewById(R.id.mainContentContainer).setVisibility(View.GONE);
    }

    public static void hideLoadingShowContent(View parent) {
        parent.findViewById(R.id.loadingContainer).setVisibility(View.GONE);
        parent.findViewById(R.id.mainContentContainer).setVisibility(View.VISIBLE);
    }

    public static void removeLoadingShowContent(View parent) {
        ViewGroup loadingContainer = (ViewGroup)parent.findViewById(R.id.loadingContainer);
        ((ViewGroup)loadingContainer.getParent()).removeView(loadingContainer);
        parent.findViewById(R.id.mainContentContainer).setVisibility(View.VISIBLE);
    }

    public static void hideContentShowLoading(Activity activity) {
        activity.findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.mainContentContainer).setVisibility(View.GONE);
    }

    public static void hideLoadingShowContent(Activity activity) {
        activity.findViewById(R.id.loadingContainer).setVisibility(View.GONE);
        activity.findViewById(R.id.mainContentContainer).setVisibility(View.VISIBLE);
    }

    public static void removeLoadingShowContent(Activity activity) {
        ViewGroup loadingContainer = (ViewGroup)activity.findViewById(R.id.loadingContainer);
        ((ViewGroup)loadingContainer.getParent()).removeView(loadingContainer);
        activity.findViewById(R.id.mainContentContainer).setVisibility(View.VISIBLE);
    }
    
	public static int getWindowWidth() {
		 // Read once through the application context; later display changes such as rotation are
		 // not reflected in the cached value.
		 if (sScreenWidth <= 0) {
			 WindowManager wm = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
			 Display d = wm.getDefaultDisplay();
			 DisplayMetrics m = new DisplayMetrics();
			 d.getMetrics(m);
			 sScreenWidth = m.widthPixels;
		 }
		 return sScreenWidth;
	}
	
	public static int getWindowHeight() {
		if (sScreenHeight <= 0) {
			 WindowManager wm = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
			 Display d = wm.getDefaultDisplay();
			 DisplayMetrics m = new DisplayMetrics();
			 d.getMetrics(m);
			 sScreenHeight = m.heightPixels;
		 }
		 return sScreenHeight;		
	}

    public static <T> T findViewById(View parent, int resId) {
        // Unchecked cast: the type comes from the caller's assignment, and a mismatch surfaces as
        // ClassCastException where the result is used.
        return (T)parent.findViewById(resId);
    }

    public static void setBackgroundPreservingPaddings(View view, int resId) {
        int pl = view.getPaddingLeft();
        int pr = view.getPaddingRight();
        int pt = view.getPaddingTop();
        int pb = view.getPaddingBottom();
        // Setting a background can replace the view's padding with the drawable's, so the saved
        // values are restored; setPadding takes left, top, right, bottom.
        view.setBackgroundResource(resId);
        view.setPadding(pl, pt, pr, pb);
    }

	
}
