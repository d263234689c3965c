/*
 * Shows a titled list of text-with-icon choices in a dialog and reports the tapped position to the
 * hosting activity. newInstance copies the items into an ArrayList and stores it with the title in
 * the fragment arguments. onCreateView reads both back and binds the list through ChooserAdapter.
 * On a tap it calls the activity's ChooserDialogListener and then dismisses.
 */
package ru.ralvavio.iam.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;

public class ChooserDialogFragment extends IamDialogFragment{

	private static final String EXTRA_ITEMS = "EXTRA_ITEMS";
	private static final String EXTRA_TITLE = "EXTRA_TITLE";
	
	public interface ChooserDialogListener{
		public void onItemChosen(int selectedItemIndex);
	}
	
	/**
	 * Serializable so that a list of these can travel in the fragment arguments; icon holds a
	 * drawable resource id.
	 */
	public static class ChooserItem implements Serializable{
		
		private static final long serialVersionUID = 1L;
		public String title;
		public int icon;
		
		public ChooserItem(String title, int icon){
			this.title = title;
			this.icon = icon;
		}
	}
	
	public static ChooserDialogFragment newInstance(Collection<ChooserItem> items, String title){
		ChooserDialogFragment res = new ChooserDialogFragment();
		Bundle args = new Bundle();
		// Copied into an ArrayList because putSerializable needs a Serializable value and an
		// arbitrary Collection may not be one; the copy also fixes the order that reported
		// positions refer to.
		ArrayList<ChooserItem> list = new ArrayList<ChooserItem>(items);
		args.putSerializable(EXTRA_ITEMS, list);
		args.putString(EXTRA_TITLE, title);
		res.setArguments(args);
		return res;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(getActivity()).inflate(R.layout.chooser_dialog, null);
		DialogHelper.setTitle(root, getArguments().getString(EXTRA_TITLE));
		// The cast matches what newInstance stores under this key.
		ArrayList<ChooserItem> items = (ArrayList<ChooserItem>) getArguments().getSerializable(EXTRA_ITEMS);
		
		ListView listView = (ListView) LayoutHelper.findViewById(root, R.id.listView);   
		ChooserAdapter adapter = new ChooserAdapter(getActivity(),items);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The hosting activity must implement ChooserDialogListener, or this cast throws
				// ClassCastException; position is the index into the collection given to
				// newInstance.
				ChooserDialogListener activity = (ChooserDialogListener)getActivity();
				activity.onItemChosen(position);
				dismiss();
			}
		});
	    
		return root;
	}
	
	private static class ChooserAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private List<ChooserItem> items;
		
		public ChooserAdapter(Context context, List<ChooserItem> list) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
			items = list;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Positions double as ids, since items carry no id of their own.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ChooserItem item = items.get(position);
			final ViewHolder holder;
			// A view is inflated only when there is none to recycle. The ViewHolder kept in the
			// tag spares a findViewById on reuse, and the typeface is set only here because a
			// recycled view keeps it.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_appmenu_noicon, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvName.setTypeface(FontsHelper.robotoRegular());
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvName.setText(item.title);
			// The icon is drawn left of the text, and an icon of 0 shows no drawable.
			holder.tvName.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
			return convertView;
		}

		static class ViewHolder {
			TextView tvName;
		}
	}
}
