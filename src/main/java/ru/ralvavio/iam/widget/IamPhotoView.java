/*
 * PhotoView whose image setter swallows any IllegalStateException raised by the base class, so
 * such a failure does not reach the caller.
 */
package ru.ralvavio.iam.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

public class IamPhotoView extends PhotoView {

	public IamPhotoView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	public IamPhotoView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public IamPhotoView(Context context) {
		super(context);
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		try{
			// When the exception occurs, nothing is reported and the call simply returns.
			super.setImageDrawable(drawable);
		}catch (IllegalStateException e) {
	    }
	};
}
