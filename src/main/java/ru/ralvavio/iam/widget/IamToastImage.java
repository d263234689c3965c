/*
 * Displays a short toast whose whole content is one image, vertically centered on screen. Each
 * show call inflates a fresh layout, installs it as the toast's view, sets the image on its
 * ivToastImage view, applies gravity and duration, then calls Toast.show.
 */
package ru.ralvavio.iam.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import ru.ralvavio.iam.R;

public class IamToastImage extends Toast {
	private Context context;
	private View llToastRootLayout;
	private ImageView ivToastImage;

	public IamToastImage(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Picks the drawable from a fixed key; type must be non-null because equals is called on it,
	 * and a key matching none of the five leaves whatever image the layout defines.
	 */
	public void show(String type) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		llToastRootLayout = inflater.inflate(R.layout.toast_without_text, null);
		ivToastImage = (ImageView) llToastRootLayout.findViewById(R.id.ivToastImage);

		setView(llToastRootLayout);

		if (type.equals("mutual_offer")) {
			ivToastImage.setImageResource(R.drawable.user_mutual_offer_toast);
		}
		if (type.equals("mutual_friendship")) {
			ivToastImage.setImageResource(R.drawable.user_mutual_friendship_toast);
		}
		if (type.equals("visible_off")) {
			ivToastImage.setImageResource(R.drawable.profile_visible_off_toaste);
		}
		if (type.equals("visible_on")) {
			ivToastImage.setImageResource(R.drawable.profile_visible_on_toaste);
		}
		if (type.equals("liked_object")) {
			ivToastImage.setImageResource(R.drawable.liked_toast_image);
		}

		setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		setDuration(Toast.LENGTH_SHORT);
		super.show();
	}
	
	/**
	 * Shows any drawable resource id, using the toast_image layout rather than toast_without_text.
	 */
	public void show(int imageId) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		llToastRootLayout = inflater.inflate(R.layout.toast_image, null);
		ivToastImage = (ImageView) llToastRootLayout.findViewById(R.id.ivToastImage);

		setView(llToastRootLayout);
		ivToastImage.setImageResource(imageId);

		setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		setDuration(Toast.LENGTH_SHORT);
		super.show();
	}
}
