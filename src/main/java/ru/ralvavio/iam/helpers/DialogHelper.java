/*
 * Manages numbered removable dialog fragments and fills in shared parts of the dialog layout.
 * Removable dialogs are tagged with a fixed prefix plus consecutive indices from 0:
 * getTagOfRemovableDialog hands out the first free index, and removeDialogs removes them from 0
 * upward until a tag is missing. The other methods find title, icon and button views by fixed ids
 * within a given root view or activity.
 */
package ru.ralvavio.iam.helpers;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;

public class DialogHelper {
    public static final String REMOVABLE_DIALOG_TAG = "REMOVABLE_DIALOG_";
    public static void removeDialogs(final FragmentManager fragmentManager) {
        int k = 0;
        Fragment f;
        // Stops at the first missing index, so with 0 and 2 present and 1 absent, dialog 2 stays.
        // commit() is asynchronous, so removed fragments can still be found until their
        // transactions run.
        do{
            f = fragmentManager.findFragmentByTag(REMOVABLE_DIALOG_TAG + k);
            k++;
            if(f != null) fragmentManager.beginTransaction().remove(f).commit();
        }while(f != null);
    }

    public static String getTagOfRemovableDialog(final FragmentManager fragmentManager) {
        int index = 0;
        // Returns the lowest free index, e.g. with 0 and 1 taken it returns the prefix plus 2; it
        // can reuse a gap left by an earlier removal.
        while(fragmentManager.findFragmentByTag(REMOVABLE_DIALOG_TAG + index) != null) {
            index++;
        }
        return REMOVABLE_DIALOG_TAG + index;
    }

    private static View getDialogTitleContainer(final View root) {
        return root.findViewById(R.id.dialogTitleContainer);
    }

    public static void setTitle(final View root, final String title) {
        ((TextView) getDialogTitleContainer(root).findViewById(R.id.dialogTitle)).setText(title);
    }

    public static void setTitle(final View root, final int resourceId) {
        setTitle(root, App.getContext().getResources().getString(resourceId));
    }

    /**
     * Passes the title container itself as root; findViewById matches the view it is called on, so
     * the container lookup still finds it.
     */
    public static void setTitle(final Activity activity, final String title) {
        setTitle(activity.findViewById(R.id.dialogTitleContainer), title);
    }

    public static void setTitle(final Activity activity, final int resourceId) {
        setTitle(activity, App.getContext().getResources().getString(resourceId));
    }

    public static void setIcon(final View root, final int resourceId) {
        ImageView iv = (ImageView) getDialogTitleContainer(root).findViewById(R.id.icon);
        iv.setImageResource(resourceId);
        // Shows the icon view, which otherwise keeps the visibility set in its layout.
        iv.setVisibility(View.VISIBLE);
    }

    public static void setIcon(final Activity activity, final int resourceId) {
        setIcon(activity.findViewById(R.id.dialogTitleContainer), resourceId);
    }

    public static Button getPositiveButton(final Activity activity) {
        return (Button) activity.findViewById(R.id.btnOk);
    }

    public static Button getPositiveButton(final View root) {
        return (Button) root.findViewById(R.id.btnOk);
    }

    public static Button getCancelButton(final Activity activity) {
        return (Button) activity.findViewById(R.id.btnCancel);
    }

    public static Button getCancelButton(final View root) {
        return (Button) root.findViewById(R.id.btnCancel);
    }
}
