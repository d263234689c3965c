/*
 * Shows the members of one named circle in a grid, loading them through the Api once the activity
 * exists and again when a matching CirclesUpdatedEvent arrives or the circle is renamed. The
 * circle name and the system flag come from the bundle built by the static getArguments(String,
 * boolean); system circles get no edit or delete menu items. The list field is shared by the
 * adapter, the click listener and the event handlers, and each change to it is followed by
 * notifyDataSetChanged. The nested dialogs delete or rename the circle, and the rename dialog
 * reaches back to this fragment through the "mainFragment" tag to call updateName.
 */
package ru.ralvavio.iam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.adapters.UsersAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.events.CirclesUpdatedEvent;
import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.events.UserRemovedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.helpers.UsersAdapterHelper;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.IamConfirmDialog;
import ru.ralvavio.iam.widget.IamPromptDialogFragment;

public class UsersCircleFragment extends RoboSherlockFragment {

	private static final String EXTRA_CIRCLE_LIST = "EXTRA_CIRCLE_LIST";
	private static final String EXTRA_CIRCLE_SYSTEM = "EXTRA_CIRCLE_SYSTEM";
	
	private BaseAdapter adapter;
	private GridView gridView;
	/**
	 * Backing store handed to UsersAdapter; it is cleared and refilled in place, so the adapter
	 * keeps seeing the same list object.
	 */
	private ArrayList<UsersAdapterModel> list = new ArrayList<UsersAdapterModel>();
	
	private String circleName;
	private boolean circleSystem = false;
	
	@Inject
	private Api api;
	
	/**
	 * Builds the bundle that onCreate reads; it must be set with setArguments before the fragment
	 * is created, because onCreate dereferences the arguments without a null check.
	 */
	public static Bundle getArguments(String circleName, boolean isCircleSystem) {
		Bundle args = new Bundle();
		args.putString(EXTRA_CIRCLE_LIST, circleName);
		args.putBoolean(EXTRA_CIRCLE_SYSTEM, isCircleSystem);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.users_circle_fragment,
				container, false);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		circleSystem = args.getBoolean(EXTRA_CIRCLE_SYSTEM);
		circleName = args.getString(EXTRA_CIRCLE_LIST);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getSherlockActivity().setTitle(circleName);
				
		// The request only starts if the view and circle name exist; its reply fills list and
		// notifies the adapter from the callback.
		loadUsers();
		adapter = new UsersAdapter(getActivity().getBaseContext(), list);
		gridView = ((GridView) getView().findViewById(R.id.gvFavUsers));
		gridView.setAdapter(adapter);
		// The empty container is shown by the GridView whenever the adapter reports no items.
		gridView.setEmptyView(getView().findViewById(R.id.emptyResultContainer));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
											OneUserActivity.class);
				// The clicked user's id plus the ids of every loaded user (entries without a user
				// are skipped) go to OneUserActivity in grid order.
				UsersAdapterModel m = (UsersAdapterModel) adapter.getItem(position);
				intent.putExtra("userId", m.user.id);
				
				ArrayList<String> ids = new ArrayList<String>();
				for (UsersAdapterModel item: list) {
					if (item.user != null) {
						ids.add(item.user.id);
					}
				}
				intent.putExtra("ids", ids);
				startActivity(intent);
			}
		});

		ImageHelper.setBlurBackgroundWithMyProfile(
				((ImageView) getView().findViewById(R.id.ivBackground)),
				null);
		
		// Registered here and unregistered in onDestroy; handlers named onEventMainThread are
		// delivered on the UI thread by EventBus.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	public void onEventMainThread(CirclesUpdatedEvent event) {
		// A null name set is treated as a change to every circle, so this circle reloads too.
		if (event.circlesNames == null || event.circlesNames.contains(circleName)) {
			loadUsers();
		}
	}

	public void onEventMainThread(UserRemovedEvent event) {
		// The grid is redrawn only when the helper reports that the list actually changed.
		if (UserHelper.removeUserFromList(list, event.userId)) {
			adapter.notifyDataSetChanged();
		}
	}

	public void onEventMainThread(MyProfileChangedEvent event) {
		if (getView() != null) {
			ImageHelper.setBlurBackgroundWithMyProfile(
					((ImageView) getView().findViewById(R.id.ivBackground)),
					event.profile);
		}
	}
	
	public void onEventMainThread(UsersChangedEvent event) {
		if (UserHelper.updateUsers(list, event.users)) {
			adapter.notifyDataSetChanged();
		}
	}

	public void loadUsers() {
		if (getView() == null) return;
		if (circleName == null) return;
		// Captures the name the request was made for. If updateName switches the circle from
		// "Work" to "Office" before the reply arrives, TextUtils.equals("Work", "Office") is false
		// and the stale result is dropped; the request started by updateName fills the list
		// instead.
		final String name = circleName;
		LayoutHelper.hideContentShowLoading(getView());
		api.getUsersInCircle(circleName,
				new ApiCallbackWithCodesProcessing<List<User>>(this) {
			
			@Override
			public void callback(ApiResult<List<User>> result) {
				super.callback(result);
				// ignore results for a circle that has been renamed meanwhile
				if (result.result != null && TextUtils.equals(name, circleName)) {
					list.clear();
					UsersAdapterHelper.addAllUsers(result.result, list, false);
					adapter.notifyDataSetChanged();
				}
				// The loading indicator is cleared even when the result was dropped or failed; the
				// view may already be gone, hence the check.
				if (getView()!=null) {
					LayoutHelper.hideLoadingShowContent(getView());
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first removes items added by the host activity or earlier inflation, so only
		// this fragment's actions appear.
		menu.clear();
		if (!circleSystem) {
			// Item ids 1 and 2 are the cases handled in onOptionsItemSelected.
			menu.add(1, 1, 1, "Edit Circle Name").setIcon(R.drawable.ab_icon_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(1, 2, 2, "Delete Circle").setIcon(R.drawable.ab_icon_trash).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case 1: {
    		// The prompt is prefilled with the current name, which reaches
    		// IamRenameDialogCircle.onPositiveClick as oldName.
    		IamPromptDialogFragment editDialog = IamPromptDialogFragment.initInstance(
    				new IamRenameDialogCircle(), 
					null, 
					getString(R.string.rename_circle_confirm), 
					circleName);
    		editDialog.setHint(getString(R.string.circle_name));
    		editDialog.show(getActivity().getSupportFragmentManager(), null);
    		return true;
    	}
        case 2: {
			Bundle params = new Bundle();
			// The "name" key is the one IamConfirmDialogCircle.onPositiveClick reads back from
			// getParams().
			params.putString("name", circleName);
			IamConfirmDialog delDialog = IamConfirmDialog.newInstance(
					IamConfirmDialogCircle.class, 
					null, 
					getString(R.string.dashboard_delete_circle_confirm), 
					params,
					Boolean.TRUE,
					getString(android.R.string.ok));
			delDialog.show(getActivity().getSupportFragmentManager(), null);
        	return true;
        }
    	default:
    		return super.onOptionsItemSelected(item);
    	}
	}

	/**
	 * Also writes the new name into the arguments, so a fragment recreated from its saved
	 * arguments opens the renamed circle; then reloads its members.
	 */
	public void updateName(String newName) {
		circleName = newName;
		if (getActivity() != null) {
			getActivity().setTitle(circleName);
		}
		getArguments().putString(EXTRA_CIRCLE_LIST, circleName);
		loadUsers();
	}
	
	/**
	 * Deletes the circle named in the dialog params and, on a true result, finishes the hosting
	 * activity; the weak reference lets the activity be collected if it goes away before the
	 * reply.
	 */
	public static class IamConfirmDialogCircle extends IamConfirmDialog {
		@Inject
		private Api api;
		
		private WeakReference<Activity> activity;

		@Override
		public void onPositiveClick() {
			activity = new WeakReference<Activity>(getActivity());
			String name = getParams().getString("name");
			api.deleteCircle(name, new ApiCallback<Boolean>() {
				@Override
				public void callback(ApiResult<Boolean> result) {
					if (result.result != null && result.result) {
						Activity act = activity.get();
						if (act != null) {
							act.finish();
						}
					}
				}
			});
		}
		
	}
	
	public static class IamRenameDialogCircle extends IamPromptDialogFragment {
		
		@Inject
		private Api api;
		
		private WeakReference<FragmentActivity> activity;

		/**
		 * Example: "  My   Friends " becomes "My Friends". An empty or unchanged name returns
		 * without dismissing, so the prompt stays open.
		 */
		@Override
		public void onPositiveClick(String oldName, final String newName) {
			// collapse runs of whitespace into a single space
			final String name = newName.replaceAll("(\\s+)", " ").trim();
			if (TextUtils.isEmpty(name) || oldName.equals(name)) return;
			
			activity = new WeakReference<FragmentActivity>(getActivity());
			dismiss();
			api.renameCircle(oldName, name, new ApiCallbackWithCodesProcessing<Boolean>(this) {
				@Override
				public void callback(ApiResult<Boolean> result) {
					if (result.result != null && result.result) {
						FragmentActivity act = activity.get();
						if (act != null) {
							// Only updates when the host registered this fragment under the tag
							// "mainFragment"; otherwise the rename succeeds on the server but the
							// screen keeps the old title.
							UsersCircleFragment f = (UsersCircleFragment) act.getSupportFragmentManager().findFragmentByTag("mainFragment");
							if (f!=null) {
								f.updateName(name);
							}
						}
					}
				}
			});
			
		}
	}
	
}
