/*
 * Lets the user tick which circles another user belongs to, add new circle names locally, and send
 * the whole ticked set to the server on save. The circles are loaded with api.getUserCircles into
 * mItems, which the adapter shows. Item clicks and the add-circle dialog only change those
 * in-memory models. Saving compares each item's inCircle with inCircleOriginal to decide whether
 * anything changed, then posts the names of all ticked circles, and on success sets the activity
 * result and finishes. Analytics about added and removed circles are logged on save, or from
 * finish() as cancellations when Save was never pressed.
 */
package ru.ralvavio.iam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adaptermodels.UserCircleAdapterModel;
import ru.ralvavio.iam.adapters.CirclesAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.dbmodels.CircleModel;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;
import ru.ralvavio.iam.widget.IamPromptDialogFragment;

public class EditCirclesActivity extends IamDialogActivity {

	@Inject
	private Api api;
	@InjectView(R.id.btnAddCircle)
	private View btnAddCircle;
	@InjectView(R.id.btnOk)
	private Button btnOk;
	@InjectView(R.id.btnCancel)
	private Button btnCancel;
	@InjectView(R.id.listView)
	private ListView listView;

	/**
	 * mAdapter and mItems share one list instance, so the list is changed in place with clear,
	 * addAll and add, and notifyDataSetChanged follows each change.
	 */
	private CirclesAdapter mAdapter;
	private List<UserCircleAdapterModel> mItems;
	private User mUser;
	/**
	 * Set as soon as Save is pressed, before any request, so finish() skips its "Cancel"
	 * analytics. This includes the no-change path where saveCircles calls finish() directly.
	 */
	private boolean circlesSaved = false;

	public static final String PARAM_USER = "PARAM_USER";
	/**
	 * Result extra that is true when at least one circle is ticked after a successful save.
	 */
	public static final String RESULT_EXTRA_IN_CIRCLE = "RESULT_EXTRA_IN_CIRCLE";

	/**
	 * The user goes in as a Serializable extra, which onCreate reads back with getSerializable;
	 * that user's id drives both the load and the update calls.
	 */
	public static Intent getStartIntent(Context context, User user) {
		Intent intent = new Intent(context, EditCirclesActivity.class);
		intent.putExtra(PARAM_USER, user);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_circles_activity);

		FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Features", "Add to circle"));
		FlurryAgent.logEvent("I-Am", AppUtils.getFlurryMap("Features", "Add to circle"));

		DialogHelper.setTitle(this, R.string.circles);

		// The loading view stays until the loadCircles callback runs, whether or not that request
		// returned a list.
		LayoutHelper.hideContentShowLoading(this);

		mUser = (User) getIntent().getExtras().getSerializable(PARAM_USER);

		mItems = new ArrayList<UserCircleAdapterModel>();
		mAdapter = new CirclesAdapter(this, mItems);
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Toggling only flips the in-memory flag; nothing reaches the server until Save.
				UserCircleAdapterModel item = mAdapter.getItem(i);
				item.inCircle = !item.inCircle;
				mAdapter.notifyDataSetChanged();
			}
		});

		loadCircles();

		btnAddCircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The prompt is an AddCircleDialog, whose positive click calls back into addCircle
				// on this activity.
				IamPromptDialogFragment editDialog = IamPromptDialogFragment.initInstance(new AddCircleDialog(), getString(R.string.one_circle_name_hint), null, null);
				editDialog.setHint(getString(R.string.circle_name));
				editDialog.show(getSupportFragmentManager(), null);
			}
		});

		btnOk.setText(R.string.btn_save);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				circlesSaved = true;
				saveCircles();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Fetches the current user's profile only to add both genders to the event; status is "ok"
	 * from saveCircles or "Cancel" from finish().
	 */
	public void logAddedEvent(final String status) {
		api.getMyProfile(new ApiCallback<Profile>() {
			@Override
			public void callback(ApiResult<Profile> apiResult) {
				FlurryAgent.logEvent("Add user into circle", AppUtils.getFlurryMap(
						"Gender who add", AppUtils.getFlurryGender(apiResult.result),
						"Gender whos added", AppUtils.getFlurryGender(mUser),
						"Added", status
				));
			}
		});
	}

	public void logDeletedEvent(final String status) {
		api.getMyProfile(new ApiCallback<Profile>() {
			@Override
			public void callback(ApiResult<Profile> apiResult) {
				FlurryAgent.logEvent("Delete user from circle", AppUtils.getFlurryMap(
						"Gender who delete", AppUtils.getFlurryGender(apiResult.result),
						"Gender whos deleted", AppUtils.getFlurryGender(mUser),
						"Deleted", status
				));
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish() and only reads the current tick state. If changes are pending
		// and Save was never pressed, the added and removed circles are logged as cancelled.
		if (!circlesSaved) {
			if (!getAddedCircles().isEmpty()) {
				logAddedEvent("Cancel");
			}
			if (!getDeletedCircles().isEmpty()) {
				logDeletedEvent("Cancel");
			}
		}
	}

	@Override
	protected boolean hasDialogTheme() {
		return true;
	}

	private void loadCircles() {
		api.getUserCircles(mUser.id, new ApiCallbackWithCodesProcessing<List<UserCircleAdapterModel>>(EditCirclesActivity.this) {
			@Override
			public void callback(ApiResult<List<UserCircleAdapterModel>> apiResult) {
				super.callback(apiResult);
				// A null result leaves the current list untouched, and super.callback handles the
				// response codes.
				if (apiResult.result != null) {
					mItems.clear();
					mItems.addAll(apiResult.result);
					mAdapter.notifyDataSetChanged();
				}
				LayoutHelper.removeLoadingShowContent(EditCirclesActivity.this);
			}
		});
	}

	/**
	 * Exact, case-sensitive name match that returns the first hit or null.
	 */
	private UserCircleAdapterModel findItem(String circleName) {
		for (UserCircleAdapterModel model : mItems) {
			if (model.circle.name.equals(circleName))
				return model;
		}
		return null;
	}

	/**
	 * inCircle becomes true as soon as any item is ticked; with three items and none ticked the
	 * extra is false.
	 */
	private void updateActivityResult() {
		boolean inCircle = false;
		for (UserCircleAdapterModel model : mItems) {
			if (model.inCircle) {
				inCircle = true;
				break;
			}
		}
		Intent data = new Intent();
		data.putExtra(RESULT_EXTRA_IN_CIRCLE, inCircle);
		setResult(RESULT_OK, data);
		LogHelper.d("-TAG-", "groups result set");
	}

	private boolean circlesChanged() {
		for (UserCircleAdapterModel model : mItems) {
			// A null original counts as not in the circle: null with inCircle true is a change,
			// null with false is not, and otherwise any difference between the two flags is a
			// change.
			if ((model.inCircleOriginal == null && model.inCircle) ||
					(model.inCircleOriginal != null && model.inCircle != model.inCircleOriginal)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Newly ticked means original null or false and now true. Original false with inCircle true
	 * adds the name; original true with inCircle true does not.
	 */
	private List<String> getAddedCircles() {
		List<String> res = new ArrayList<String>();
		for (UserCircleAdapterModel model : mItems) {
			if ((model.inCircleOriginal == null && model.inCircle) ||
					(model.inCircleOriginal != null && !model.inCircleOriginal && model.inCircle)) {
				res.add(model.circle.name);
			}
		}
		return res;
	}

	private List<String> getDeletedCircles() {
		List<String> res = new ArrayList<String>();
		for (UserCircleAdapterModel model : mItems) {
			// Newly unticked means original true and now false, so items with a null original
			// never appear here.
			if (model.inCircleOriginal != null && model.inCircleOriginal && !model.inCircle) {
				res.add(model.circle.name);
			}
		}
		return res;
	}

	private void saveCircles() {
		// Nothing to send, so the screen closes at once; circlesSaved is already true, so finish()
		// logs nothing.
		if (!circlesChanged()) {
			finish();
		} else {
			// The request carries the complete set of ticked circle names, not just the
			// differences.
			List<String> circles = new ArrayList<String>();
			for (UserCircleAdapterModel model : mItems) {
				if (model.inCircle) {
					circles.add(model.circle.name);
				}
			}

			final IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(
					2, R.string.loading);
			// showAllowingStateLoss lets the progress dialog appear even after the activity state
			// has been saved.
			dialog.showAllowingStateLoss(getSupportFragmentManager(), DialogHelper
					.getTagOfRemovableDialog(getSupportFragmentManager()));

			api.updateUserCircles(mUser.id, circles, new ApiCallbackWithCodesProcessing<Boolean>(EditCirclesActivity.this) {
				@Override
				public void callback(ApiResult<Boolean> apiResult) {
					super.callback(apiResult);
					dialog.dismissCatchingAllStateExceptions();
					// Only an explicit true result sets the activity result and closes. On false
					// or null the dialog is dismissed and the screen stays open, so the user can
					// save again.
					if (apiResult.result != null && apiResult.result)
					{
						updateActivityResult();
						finish();
					} else {
						dialog.dismissCatchingAllStateExceptions();
					}
				}
			});

			// Computed from the same state sent in the request and kept as finals for the profile
			// callbacks below.
			final List<String> addedCircles = getAddedCircles();
			final List<String> deletedCircles = getDeletedCircles();

			if (!addedCircles.isEmpty()) {
				logAddedEvent("ok");
				api.getMyProfile(new ApiCallback<Profile>() {
					@Override
					public void callback(ApiResult<Profile> apiResult) {
						FlurryAgent.logEvent("User added into cirlce", AppUtils.getFlurryMap(
								"Circle name", TextUtils.join(", ", addedCircles),
								"Gender who added", AppUtils.getFlurryGender(apiResult.result),
								"Gender whos added", AppUtils.getFlurryGender(mUser)
						));
					}
				});
			}

			if (!deletedCircles.isEmpty()) {
				logDeletedEvent("ok");
				api.getMyProfile(new ApiCallback<Profile>() {
					@Override
					public void callback(ApiResult<Profile> apiResult) {
						FlurryAgent.logEvent("User deleted from cirlce", AppUtils.getFlurryMap(
								"Circle name", TextUtils.join(", ", deletedCircles),
								"Gender who delete", AppUtils.getFlurryGender(apiResult.result),
								"Gender whos deleted", AppUtils.getFlurryGender(mUser)
						));
					}
				});
			}
		}
	}

	private void addCircle(String name) {
		// Reusing an existing item by name avoids duplicate rows: an unticked circle is just
		// ticked, and an already ticked one is left alone.
		UserCircleAdapterModel item = findItem(name);
		if (item != null) {
			if (!item.inCircle) {
				item.inCircle = true;
				mAdapter.notifyDataSetChanged();
			}
		} else {
			// A new circle exists only locally and is not marked system. Its name goes to the
			// server with the other ticked names on save.
			UserCircleAdapterModel newItem = new UserCircleAdapterModel();
			newItem.inCircle = true;

			newItem.circle = new CircleModel();
			newItem.circle.name = name;
			newItem.circle.system = false;

			mItems.add(newItem);
			mAdapter.notifyDataSetChanged();
		}
	}

	public static class AddCircleDialog extends IamPromptDialogFragment {
		@Inject
		private Api api;

		@Override
		public void onPositiveClick(String initialValue, String value) {
			// Runs of whitespace collapse to one space and the ends are trimmed, so "  My
			// friends " becomes "My friends" and blank input becomes empty.
			final String name = value.replaceAll("(\\s+)", " ").trim();

			// On an empty name the toast is shown and the dialog is not dismissed, so the user can
			// type again.
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(getActivity(), getResources().getString(R.string.circles_no_name_error), Toast.LENGTH_LONG).show();
			} else {
				// The cast requires the dialog to be hosted by EditCirclesActivity.
				EditCirclesActivity activity = (EditCirclesActivity) getActivity();
				activity.addCircle(name);

				FlurryAgent.logEvent("Circle name", AppUtils.getFlurryMap("Circle name", name));
				FlurryAgent.logEvent("Create circle", AppUtils.getFlurryMap("Circle name", name));
				api.getMyProfile(new ApiCallback<Profile>() {
					@Override
					public void callback(ApiResult<Profile> apiResult) {
						FlurryAgent.logEvent("New circle", AppUtils.getFlurryMap(
								"Gender", AppUtils.getFlurryGender(apiResult.result),
								"Circle name", name,
								"Create", "ok"
						));
					}
				});

				dismiss();
			}
		}

		@Override
		public void onCancelClick(String initialValue, String value)
		{
			super.onCancelClick(initialValue, value);

			// Uses the same normalization as onPositiveClick; a cancel is logged only when
			// something non-blank was typed.
			final String name = value.replaceAll("(\\s+)", " ").trim();

			if (!name.isEmpty()) {
				FlurryAgent.logEvent("Circle name", AppUtils.getFlurryMap("Circle name", name));
				api.getMyProfile(new ApiCallback<Profile>() {
					@Override
					public void callback(ApiResult<Profile> apiResult) {
						FlurryAgent.logEvent("New circle", AppUtils.getFlurryMap(
								"Gender", AppUtils.getFlurryGender(apiResult.result),
								"Circle name", name,
								"Create", "Cancel"
						));
					}
				});
			}
		}
	}

}
