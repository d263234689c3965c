package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.helpers.FontsHelper;

/**
 * Menu dialog over the caller's screen. The "items" extra is an ArrayList of AppMenuItem, shown in
 * that order; a tap returns RESULT_OK with the int extra "item", the index of the chosen entry.
 */
public class AppMenuActivity extends IamDialogActivity {

    public static final String EXTRA_ITEMS = "items";
    public static final String EXTRA_ITEM = "item";

    @InjectView(R.id.listView)
    private ListView listView;

    @Override
    protected boolean hasDialogTheme() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        // Must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_menu_activity);

        List<AppMenuItem> items = (List<AppMenuItem>) getIntent().getSerializableExtra(EXTRA_ITEMS);
        listView.setAdapter(new ArrayAdapter<AppMenuItem>(this, R.layout.item_appmenu_noicon, R.id.tvName, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView tvName = (TextView) row.findViewById(R.id.tvName);
                tvName.setTypeface(FontsHelper.robotoRegular());
                // AppMenuItem.name is a string resource id.
                tvName.setText(getItem(position).name);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra(EXTRA_ITEM, position);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
