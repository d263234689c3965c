/*
 * A dialog with a fixed custom style whose setListener attaches one click listener to every view
 * under the window's decor view, recursing into nested groups.
 */
package ru.ralvavio.iam.helpers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.ralvavio.iam.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.custom_dialog);
    }

    private void recourse(ViewGroup v, View.OnClickListener listener) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            child.setOnClickListener(listener);
            ViewGroup grp;
            // Leaf views fail this cast and are skipped, after they have already received the
            // listener.
            try {
                grp = (ViewGroup) child;
            } catch (Exception e) {
                continue;
            }

            if (grp.getChildCount() > 0)
                recourse(grp, listener);
        }
    }

    /**
     * Only views already in the window when this is called get the listener, so call it after the
     * content is set.
     */
    public void setListener(View.OnClickListener listener) {
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        recourse(root, listener);
    }
}
