/*
 * Shows a full-screen dimmed dialog with a coach-mark layout. The constructor picks the layout by
 * one of the SHOWCASE_ constants and records that type as shown in Prefs. It then wires the OK
 * button to dismiss. The dashboard and wall variants also fetch the user's own profile through the
 * injected Api and fill in the avatar when the callback arrives. Until then the layout's own image
 * stays in place.
 */
package ru.ralvavio.iam.helpers;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.inject.Injector;

import roboguice.RoboGuice;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.models.Profile;

public class ShowcaseHelper extends Dialog {
	
	public static final int SHOWCASE_DASHBOARD = 1;
	public static final int SHOWCASE_USER_PROFILE = 2;
	public static final int SHOWCASE_USER_WALL = 3;
	public static final int SHOWCASE_FLY = 4;
	public static final int SHOWCASE_MY_PROFILE = 5;
	public static final int SHOWCASE_CHAT = 6;

	/**
	 * Kept for the builder methods, which inflate their layouts with LayoutInflater.from(context)
	 * after the constructor has stored it.
	 */
	private Context context;

	public ShowcaseHelper(Context context, int showcaseType) {
		super(context, R.style.ShowcaseTheme);
		
		this.context = context;
		
		
		Window currentWindow = getWindow();
		// The gravity on all four sides and a layout of -1 (MATCH_PARENT) in both directions make
		// the dialog cover the whole screen.
		currentWindow.setGravity(Gravity.TOP | Gravity.LEFT | Gravity.RIGHT | Gravity.BOTTOM);
		currentWindow.setLayout(-1, -1);
		
		Drawable d = new ColorDrawable(0xFF000000);
		// An alpha of 220 out of 255 leaves the black backdrop about 86% opaque, so the screen
		// behind shows through faintly.
		d.setAlpha(220);
		currentWindow.setBackgroundDrawable(d);

		setCancelable(true);
		// The flag key is "showcase" plus the type number, for example "showcase3" for the wall.
		// It is written when the dialog is constructed, before and regardless of any call to
		// show().
		Prefs.addBooleanProperty("showcase" + showcaseType, true);
		
		switch (showcaseType) {
			case SHOWCASE_DASHBOARD:
				setContentView(buildShowvcaseDashboard());
				break;
			case SHOWCASE_USER_PROFILE:
				setContentView(buildShowvcaseUserProfile());
				break;
			case SHOWCASE_USER_WALL:
				setContentView(buildShowcaseWall());
				break;
			case SHOWCASE_FLY:
				setContentView(buildShowcaseFly());
				break;
			case SHOWCASE_MY_PROFILE:
				setContentView(buildShowcaseMyProfile());
				break;
			case SHOWCASE_CHAT:
				setContentView(buildShowcaseChat());
				break;
		}		

		// The lookup runs after setContentView, so every layout used above must contain a view
		// with id btOk.
		Button btOk = (Button)findViewById(R.id.btOk);
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
	}
	
	/**
	 * Builds and shows a new dialog with the given arguments and returns it; the instance this is
	 * called on is not itself shown.
	 */
	public Dialog show(Context context, int showcaseType) {
		ShowcaseHelper toRet = new ShowcaseHelper(context, showcaseType);
		toRet.show();
		return toRet;
	}
	
	private View buildShowvcaseDashboard() {
		getLayoutInflater();
		View showcaseView = LayoutInflater.from(context).inflate(R.layout.showcase_dashboard, null);
		
		final ImageView ivPhoto = (ImageView) showcaseView.findViewById(R.id.ivPhoto);
		// The width is read from the layout params right after inflation, so it is the width
		// declared in the XML. It is passed on as the size for the rounded photo.
		final int avatarWidth = ivPhoto.getLayoutParams().width;

        Application app = App.getContext();
        Injector i = RoboGuice.getBaseApplicationInjector(app);
        Api api = i.getInstance(Api.class);
        
		// The callback can run after the dialog is already visible. The photo then appears late,
		// and if the profile or its avatar URL is null the layout image remains.
		api.getMyProfile(false, new ApiCallback<Profile>() {
			@Override
			public void callback(ApiResult<Profile> result) {
				final Profile profile = result.result;
				if(profile != null) {
					String avatar = UserHelper.getAvatarUrl(profile);
					if(avatar != null)
						ImageHelper.setUserRoundedPhoto(avatarWidth, avatar, ivPhoto, null, null, null);
				}
			}
		});
		
		return showcaseView;
	}
	
	private View buildShowvcaseUserProfile() {
		getLayoutInflater();
		View showcaseView = LayoutInflater.from(context).inflate(R.layout.showcase_user_profile, null);
		
		return showcaseView;
	}
	
	private View buildShowcaseWall() {
		getLayoutInflater();
		View showcaseView = LayoutInflater.from(context).inflate(R.layout.showcase_wall, null);
		
		RelativeLayout rlShowcaseWallAddBanner = (RelativeLayout) showcaseView.findViewById(R.id.rlShowcaseWallAddBanner);
		// The header reuses the item_events_add_message row layout, and its avatar view is filled
		// asynchronously below.
		final View mHeader = LayoutInflater.from(context).inflate(R.layout.item_events_add_message, null);
		final ImageView ivAvatar = (ImageView) mHeader.findViewById(R.id.ivAvatar);

        Application app = App.getContext();
        Injector i = RoboGuice.getBaseApplicationInjector(app);
        Api api = i.getInstance(Api.class);
        
		api.getMyProfile(false, new ApiCallback<Profile>() {
			@Override
			public void callback(ApiResult<Profile> result) {
				final Profile profile = result.result;
				if(profile != null) {
					String avatar = UserHelper.getAvatarUrl(profile);
					if(avatar != null)
						ImageHelper.setAvatar(profile, ivAvatar, null);
				}
			}
		});

		// The header is attached right away, so the banner shows the row before the avatar
		// callback has completed.
		rlShowcaseWallAddBanner.addView(mHeader);
		
		return showcaseView;
	}
	
	private View buildShowcaseFly() {
		getLayoutInflater();
		View showcaseView = LayoutInflater.from(context).inflate(R.layout.showcase_fly, null);
		
		return showcaseView;
	}
	
	private View buildShowcaseMyProfile() {
		getLayoutInflater();
		View showcaseView = LayoutInflater.from(context).inflate(R.layout.showcase_my_profile, null);
		
		return showcaseView;
	}
	
	private View buildShowcaseChat() {
		getLayoutInflater();
		View showcaseView = LayoutInflater.from(context).inflate(R.layout.showcase_chat, null);
		
		return showcaseView;
	}

}
