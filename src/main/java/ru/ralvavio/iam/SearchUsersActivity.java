/*
 * Lets the user edit the people-search filters (online only, gender and an age range) and saves
 * each change straight into Prefs under searchOnline, searchSex, searchAge_f and searchAge_l.
 * Every handler that writes a filter also sets RESULT_OK, so the calling screen can tell that the
 * filters changed. The age range is edited through two picker dialog subclasses, each of which
 * writes its key and then asks the activity to refresh the button labels. Leaving through finish()
 * logs one Flurry event that summarizes whatever filters are stored at that moment.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.widget.IamNumberPickerDialogFragment;

public class SearchUsersActivity extends IamActivity implements CompoundButton.OnCheckedChangeListener
{
	@InjectView(R.id.btnOK) private Button btnOK;
	@InjectView(R.id.btnOnline) private ImageButton btnOnline;

	@InjectView(R.id.btnFrom) private Button btnFrom;
	@InjectView(R.id.btnTo) private Button btnTo;

	@InjectView(R.id.ibFlyBanner) private ImageButton ibFlyBanner;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_users_activity);

		FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Features", "Filters"));
		FlurryAgent.logEvent("I-Am", AppUtils.getFlurryMap("Features", "Filter"));

		final View actionBarLayout = LayoutInflater.from(this).inflate(R.layout.profile_action_bar, null);
		final ActionBar asb = getSupportActionBar();
		asb.setCustomView(actionBarLayout);
		asb.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// The Done button in the custom action bar only closes the screen, because every control
		// has already saved its own change.
		actionBarLayout.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// OK commits nothing further; it just closes the screen like Done.
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				finish();
			}
		});

		((TextView)findViewById(R.id.tvOnlyOnline)).setTypeface(FontsHelper.robotoBlack());

		// An absent key counts as off, so online-only filtering stays disabled until the button
		// has been used once.
		if(Prefs.containsKey("searchOnline") && Prefs.getIntProperty("searchOnline") == 1)
			btnOnline.setSelected(true);
		else
			btnOnline.setSelected(false);

		btnOnline.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				boolean online;
				// The new state comes from the view's current selection rather than from Prefs, so
				// the view and the stored flag stay in step only because both are written together
				// below.
				if(!btnOnline.isSelected())
					online = true;
				else
					online = false;

				btnOnline.setSelected(online);

				if(online)
					Prefs.addIntProperty("searchOnline", 1);
				else
					Prefs.addIntProperty("searchOnline", 0);

				setResult(RESULT_OK);
			}
		});

		final RadioButton rbSearch_All = (RadioButton) findViewById(R.id.rbSearch_All);
		final RadioButton rbSearch_Girl = (RadioButton) findViewById(R.id.rbSearch_Girl);
		final RadioButton rbSearch_Boy = (RadioButton) findViewById(R.id.rbSearch_Boy);

		rbSearch_All.setTypeface(FontsHelper.robotoBlack());
		rbSearch_Girl.setTypeface(FontsHelper.robotoBlack());
		rbSearch_Boy.setTypeface(FontsHelper.robotoBlack());

		// All three start unchecked and one is checked below from the stored value. If searchSex
		// holds anything other than 0, 1 or 2, none of them ends up checked.
		rbSearch_All.setChecked(false);
		rbSearch_Girl.setChecked(false);
		rbSearch_Boy.setChecked(false);

		// Click callbacks are used instead of checked-change callbacks, so the setChecked calls
		// below restore the state without writing Prefs or setting a result. Choosing All deletes
		// searchSex instead of storing a value, which is why an absent key means there is no
		// gender filter.
		View.OnClickListener l = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				RadioButton rb = (RadioButton) v;
				switch(rb.getId())
				{
					case R.id.rbSearch_All:
						Prefs.deleteKey("searchSex");
						break;
					case R.id.rbSearch_Girl:
						Prefs.addIntProperty("searchSex", 0);
						break;
					case R.id.rbSearch_Boy:
						Prefs.addIntProperty("searchSex", 1);
						break;
				}

				setResult(RESULT_OK);
			}
		};

		rbSearch_All.setOnClickListener(l);
		rbSearch_Boy.setOnClickListener(l);
		rbSearch_Girl.setOnClickListener(l);

		if(Prefs.containsKey("searchSex"))
		{
			switch(Prefs.getIntProperty("searchSex"))
			{
				case 0:
					rbSearch_Girl.setChecked(true);
					break;
				case 1:
					rbSearch_Boy.setChecked(true);
					break;
				case 2:
					rbSearch_All.setChecked(true);
					break;
			}
		}
		else
			rbSearch_All.setChecked(true);

		btnFrom.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Starts the picker at the stored lower bound (default Consts.USER_AGE_MIN) and
				// also passes Consts.USER_AGE_MIN and the stored upper bound (default
				// Consts.USER_AGE_MAX). This builds the lower picker from the current upper value.
				int val = Consts.USER_AGE_MIN;
				if(Prefs.containsKey("searchAge_f"))
					val = Prefs.getIntProperty("searchAge_f");

				int bottomVal = Consts.USER_AGE_MAX;
				if(Prefs.containsKey("searchAge_l"))
					bottomVal = Prefs.getIntProperty("searchAge_l");

				FAgePicker f = IamNumberPickerDialogFragment.initInstance(new FAgePicker(), R.string.search_users_set_age, val, Consts.USER_AGE_MIN, bottomVal);
				f.show(getSupportFragmentManager(), null);
			}
		});

		btnTo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Mirrors the lower picker: it starts at the stored upper bound and passes the
				// stored lower bound and Consts.USER_AGE_MAX.
				int val = Consts.USER_AGE_MAX;
				if(Prefs.containsKey("searchAge_l"))
					val = Prefs.getIntProperty("searchAge_l");

				int bottomVal = Consts.USER_AGE_MIN;
				if(Prefs.containsKey("searchAge_f"))
					bottomVal = Prefs.getIntProperty("searchAge_f");

				LAgePicker f = IamNumberPickerDialogFragment.initInstance(new LAgePicker(), R.string.search_users_set_age, val, bottomVal, Consts.USER_AGE_MAX);
				f.show(getSupportFragmentManager(), null);
			}
		});

		ibFlyBanner.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// finish() runs before the new screen starts, so the filter summary is logged on
				// this path too.
				finish();
				startActivity(new Intent(getApplicationContext(), FlyActivity.class));
			}
		});

		updateAgeButtonsValues();
	}

	/**
	 * Refreshes both age labels from Prefs; it runs at the end of onCreate and after each picker
	 * confirms. When a key is absent, the labels show the literal 16 and 99 rather than the Consts
	 * values.
	 */
	private void updateAgeButtonsValues()
	{
		if(Prefs.containsKey("searchAge_f"))
			btnFrom.setText("" + Prefs.getIntProperty("searchAge_f"));
		else
			btnFrom.setText("16");

		if(Prefs.containsKey("searchAge_l"))
			btnTo.setText("" + Prefs.getIntProperty("searchAge_l"));
		else
			btnTo.setText("99");
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
	}

	public static class FAgePicker extends IamNumberPickerDialogFragment
	{
		@Override
		public void onPositiveCkick(final int newValue)
		{
			// The value is stored before the activity is touched, so the choice is kept even when
			// the dialog is no longer attached. In that case getActivity() returns null and the
			// label refresh is skipped. The cast relies on this picker being shown only from
			// SearchUsersActivity.
			Prefs.addIntProperty("searchAge_f", newValue);

			if(getActivity() != null)
			{
				getActivity().setResult(RESULT_OK);
				((SearchUsersActivity)getActivity()).updateAgeButtonsValues();
			}
		}
	}

	public static class LAgePicker extends IamNumberPickerDialogFragment
	{
		@Override
		public void onPositiveCkick(final int newValue)
		{
			// Works like FAgePicker, but writes the upper bound.
			Prefs.addIntProperty("searchAge_l", newValue);

			if(getActivity() != null)
			{
				getActivity().setResult(RESULT_OK);
				((SearchUsersActivity)getActivity()).updateAgeButtonsValues();
			}
		}
	}

	@Override
	public void finish()
	{
		// The logging below only reads Prefs, so running it after super.finish() does not change
		// what is recorded.
		super.finish();

		// Gender falls back to All when the key is absent or holds a value other than 0 or 1.
		String gender = "All";
		if(Prefs.containsKey("searchSex"))
		{
			switch(Prefs.getIntProperty("searchSex"))
			{
				case 0:
					gender = "Female";
					break;
				case 1:
					gender = "Male";
					break;
			}
		}

		String online = "Not only online";
		if(Prefs.containsKey("searchOnline") && Prefs.getIntProperty("searchOnline") == 1)
			online = "Online only";

		// Builds the text lower-upper, using the Consts bounds for missing keys. For example,
		// searchAge_f=20 with no searchAge_l gives 20, a dash, then Consts.USER_AGE_MAX.
		String ages = "";
		if(Prefs.containsKey("searchAge_f"))
			ages = "" + Prefs.getIntProperty("searchAge_f");
		else
			ages = "" + Consts.USER_AGE_MIN;
		ages += "-";
		if(Prefs.containsKey("searchAge_l"))
			ages += "" + Prefs.getIntProperty("searchAge_l");
		else
			ages += "" + Consts.USER_AGE_MAX;
		FlurryAgent.logEvent("Filter", AppUtils.getFlurryMap("Looking for", gender, "Aged", ages, "Online", online));
	}
}
