package ru.ralvavio.iam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The app's ScrollView for profile screens (OneUserFragment, ProfileEditActivity); it behaves as
 * a plain ScrollView.
 */
public class IamScrollView extends ScrollView {

	public IamScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
