/*
 * Default ApiCallback that reacts to a few server response codes by creating an IamInfoAlertDialog
 * and passing it to showCatchingAllStateExceptions on a support FragmentManager. The manager comes
 * from one of three constructors. callback switches on serverResponseCode: for 404 it uses the
 * server's own message, and for 1010, 1011 and 1012 it uses a fixed string resource. Each dialog
 * goes under its own tag, and a code is skipped while a fragment with that tag is still found.
 * Other codes, including 200, do nothing.
 */
package ru.ralvavio.iam.api;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;

public class ApiCallbackWithCodesProcessing<T> implements ApiCallback<T> {

    /**
     * One tag per handled code, so each code's dialog is looked up separately and a dialog for one
     * code never blocks another.
     */
    private static final String FRAGMENT_TAG_404 = "dialog_404";
    private static final String FRAGMENT_TAG_1010 = "dialog_1010";
    private static final String FRAGMENT_TAG_1011 = "dialog_1011";
    private static final String FRAGMENT_TAG_1012 = "dialog_1012";

    /**
     * Stays null when no activity was available; callback then does nothing.
     */
    private FragmentManager fm = null;

    /**
     * Takes the manager from the fragment's host activity; when getActivity() returns null, fm
     * stays null.
     */
    public ApiCallbackWithCodesProcessing(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            fm = activity.getSupportFragmentManager();
        }
    }

    public ApiCallbackWithCodesProcessing(FragmentActivity activity) {
        if (activity != null) {
            fm = activity.getSupportFragmentManager();
        }
    }

    public ApiCallbackWithCodesProcessing(FragmentManager fm) {
        this.fm = fm;
    }

    @Override
    public void callback(ApiResult<T> res) {
        if (fm != null) {
            // Example: a 1011 with no fragment tagged dialog_1011 shows R.string.server_code_1011;
            // a second 1011 arriving while that fragment is still found is dropped.
            switch (res.serverResponseCode) {
                case 404:
                    // A 404 is shown only when the server sent a non-null, non-empty message;
                    // there is no string-resource fallback for it.
                    if (res.serverResponseMessage != null
                            && !"".equals(res.serverResponseMessage)
                            && fm.findFragmentByTag(FRAGMENT_TAG_404) == null) {
                        IamInfoAlertDialog.newInstance(res.serverResponseMessage).showCatchingAllStateExceptions(
                                fm, FRAGMENT_TAG_404);
                    }
                    break;
                case 1010:
                    if (fm.findFragmentByTag(FRAGMENT_TAG_1010) == null) {
                        IamInfoAlertDialog.newInstance(R.string.server_code_1010).showCatchingAllStateExceptions(
                                fm, FRAGMENT_TAG_1010);
                    }
                    break;
                case 1011:
                    if (fm.findFragmentByTag(FRAGMENT_TAG_1011) == null) {
                        IamInfoAlertDialog.newInstance(R.string.server_code_1011).showCatchingAllStateExceptions(
                                fm, FRAGMENT_TAG_1011);
                    }
                    break;
                case 1012:
                    if (fm.findFragmentByTag(FRAGMENT_TAG_1012) == null) {
                        IamInfoAlertDialog.newInstance(R.string.server_code_1012).showCatchingAllStateExceptions(
                                fm, FRAGMENT_TAG_1012);
                    }
                    break;
            }
        }
    }
}
