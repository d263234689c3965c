/*
 * Screen where the user picks which feed event types to show and a feed radius, saving each change
 * to Prefs as soon as it happens. The seek bar position is an index into a distance table (meters
 * or yards by unit system); the index and the resolved distance are stored under separate keys.
 * Each checkbox sets changedFeedType and then calls updateFeedFilterState. That method toggles the
 * type in a comma-joined string under PREFS_FEED_FILTER_FOR_SERVER_REQUEST, clears the pending
 * type and repaints all four checkboxes from the stored string. Both buttons only return
 * RESULT_OK, since settings are already saved.
 */
package ru.ralvavio.iam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.helpers.UnitsHelper;

public class FeedFilterActivity extends IamActivity {

    private final static String TAG = "-TAG- " + FeedFilterActivity.class.getName();

    @InjectView(R.id.chkFeedFilterUserIntro)
    private CheckBox chkFeedFilterUserIntro;
    @InjectView(R.id.chkFeedFilterNewPhoto)
    private CheckBox chkFeedFilterNewPhoto;
    @InjectView(R.id.chkFeedFilterStatusChange)
    private CheckBox chkFeedFilterStatusChange;
    @InjectView(R.id.chkFeedFilterWall)
    private CheckBox chkFeedFilterWall;
    @InjectView(R.id.sbFeedRadius)
    private SeekBar sbFeedRadius;
    @InjectView(R.id.tvFeedFilterDistance)
    private TextView tvFeedFilterDistance;
    @InjectView(R.id.btnShow)
    private Button btnShow;

    /**
     * Distance for the current seek bar index, taken from the meter or yard table depending on the
     * unit system.
     */
    private int radiusValue;
    /**
     * Full default set of types, stored joined as "user_intro,new_photo,status_change,wall" the
     * first time no filter preference exists.
     */
    private ArrayList<String> feedTypes = new ArrayList<String>(){
        {
            add("user_intro");
            add("new_photo");
            add("status_change");
            add("wall");
        }
    };
    /**
     * Type whose checkbox was just toggled; empty means no toggle is pending, so
     * updateFeedFilterState only seeds or repaints.
     */
    private String changedFeedType = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_filter_activity);

        View v = LayoutInflater.from(this).inflate(R.layout.profile_action_bar, null);

        ActionBar ab = getSupportActionBar();
        ab.setCustomView(v);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        v.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings are already in Prefs by now, so closing with RESULT_OK is all that
                // remains.
                setResult(RESULT_OK);
                finish();
            }
        });

        // The saved index is clamped to the seek bar's maximum from the layout, because this runs
        // before setMax is set from the distance table below.
        if(Prefs.containsKey("PREFS_FEED_RADIUS_KEY")){
            if(sbFeedRadius.getMax() < Prefs.getIntProperty("PREFS_FEED_RADIUS_KEY")){
                sbFeedRadius.setProgress(sbFeedRadius.getMax());
            }
            else{
                sbFeedRadius.setProgress(Prefs.getIntProperty("PREFS_FEED_RADIUS_KEY"));
            }
        }

        // unit system 1 is metric
        if(UnitsHelper.getCurrentUnitSystem() == 1){
            // The restored progress is read before setMax, so the saved index picks the distance
            // shown on open.
            radiusValue = Consts.FEED_DISTANCES_METERS[sbFeedRadius.getProgress()];
            sbFeedRadius.setMax(Consts.FEED_DISTANCES_METERS.length - 1);
        }
        else{
            radiusValue = Consts.FEED_DISTANCES_YARDS[0];
            radiusValue = Consts.FEED_DISTANCES_YARDS[sbFeedRadius.getProgress()];
            sbFeedRadius.setMax(Consts.FEED_DISTANCES_YARDS.length - 1);
        }

        // The distance is widened to Long for UnitsHelper to build the label text.
        tvFeedFilterDistance.setText(UnitsHelper.getDistance(Long.valueOf(radiusValue)));

        // The listener is attached only after the initial progress is set, so restoring the saved
        // position does not write it back to Prefs.
        sbFeedRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(UnitsHelper.getCurrentUnitSystem() == 1){
                    radiusValue = Consts.FEED_DISTANCES_METERS[sbFeedRadius.getProgress()];
                }
                else{
                    radiusValue = Consts.FEED_DISTANCES_YARDS[sbFeedRadius.getProgress()];
                }

                tvFeedFilterDistance.setText(UnitsHelper.getDistance(Long.valueOf(radiusValue)));
                // Both the index (used to restore the seek bar) and the resolved distance are
                // saved on every move.
                Prefs.addIntProperty("PREFS_FEED_RADIUS_KEY", sbFeedRadius.getProgress());
                Prefs.addIntProperty("PREFS_FEED_RADIUS_VALUE", radiusValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // Runs with changedFeedType empty, so on first launch it stores all four types; otherwise
        // it leaves the stored filter as it is and only repaints.
        updateFeedFilterState();

        // filter settings
        chkFeedFilterUserIntro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The new checked state b is ignored; the type is toggled in the stored list,
                // which is what decides how the checkboxes look.
                changedFeedType = "user_intro";
                updateFeedFilterState();
            }
        });

        chkFeedFilterNewPhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                changedFeedType = "new_photo";
                updateFeedFilterState();
            }
        });

        chkFeedFilterStatusChange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                changedFeedType = "status_change";
                updateFeedFilterState();
            }
        });

        chkFeedFilterWall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                changedFeedType = "wall";
                updateFeedFilterState();
            }
        });
	}

    /**
     * Applies the pending toggle, if there is one, to the stored filter string, then redraws every
     * checkbox from that string.
     */
    private void updateFeedFilterState(){
        if(!Prefs.containsKey("PREFS_FEED_FILTER_FOR_SERVER_REQUEST")){
            Prefs.addStringProperty("PREFS_FEED_FILTER_FOR_SERVER_REQUEST", StringUtils.join(feedTypes, ","));
        }
        else{
            // A stored empty string is handled apart from the rest, because splitting it gives one
            // empty element rather than an empty array.
            if(Prefs.getStringProperty("PREFS_FEED_FILTER_FOR_SERVER_REQUEST").length() > 0){
                String[] currentFeedFilter = Prefs.getStringProperty("PREFS_FEED_FILTER_FOR_SERVER_REQUEST").split(",");
                if(currentFeedFilter != null && currentFeedFilter.length != 0 && !changedFeedType.equals("")){

                    // Present types are removed and absent ones appended: with "user_intro,wall",
                    // toggling "wall" stores "user_intro", and toggling "new_photo" stores
                    // "user_intro,wall,new_photo".
                    int index = ArrayUtils.indexOf(currentFeedFilter, changedFeedType);
                    String[] updatedFeedFilter;
                    if(index != -1){
                        updatedFeedFilter = ArrayUtils.remove(currentFeedFilter, index);
                    }
                    else{
                        updatedFeedFilter = ArrayUtils.add(currentFeedFilter, changedFeedType);
                    }
                    Prefs.addStringProperty("PREFS_FEED_FILTER_FOR_SERVER_REQUEST", StringUtils.join(updatedFeedFilter, ","));
                }
            }
            else{
                // With no types stored, the toggled type becomes the whole filter, for example ""
                // becomes "wall".
                Prefs.addStringProperty("PREFS_FEED_FILTER_FOR_SERVER_REQUEST", changedFeedType);
            }
            // Cleared so that a later call, such as the initial one, does not toggle the same type
            // again.
            changedFeedType = "";
        }

        // Every checkbox is first reset to the disabled icon and gray text; the block below then
        // re-highlights only the types in the stored filter.
        chkFeedFilterUserIntro.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.events_ic_user_intro_disable), null, null, null);
        chkFeedFilterUserIntro.setTextColor(getResources().getColor(R.color.skin_gray));
        chkFeedFilterNewPhoto.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.events_ic_new_photo_disable), null, null, null);
        chkFeedFilterNewPhoto.setTextColor(getResources().getColor(R.color.skin_gray));
        chkFeedFilterStatusChange.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.events_ic_status_change_disable), null, null, null);
        chkFeedFilterStatusChange.setTextColor(getResources().getColor(R.color.skin_gray));
        chkFeedFilterWall.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.events_ic_new_wall_disable), null, null, null);
        chkFeedFilterWall.setTextColor(getResources().getColor(R.color.skin_gray));

        // An empty stored string splits into a single empty element that matches no type, so all
        // checkboxes stay gray.
        List<String> currentFeedFilter = Arrays.asList(Prefs.getStringProperty("PREFS_FEED_FILTER_FOR_SERVER_REQUEST").split(","));
        if(!currentFeedFilter.isEmpty()){

            if(currentFeedFilter.contains("user_intro")){
                // Enabled types take the theme color and the theme's icon for that event type.
                chkFeedFilterUserIntro.setTextColor(ThemeHelper.getThemeColor(this));
                chkFeedFilterUserIntro.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(ThemeHelper.getDrawableResId(ThemeHelper.EVENTS_TYPE_USER_INTRO_FILTER)), null, null, null);
            }

            if(currentFeedFilter.contains("new_photo")){
                chkFeedFilterNewPhoto.setTextColor(ThemeHelper.getThemeColor(this));
                chkFeedFilterNewPhoto.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(ThemeHelper.getDrawableResId(ThemeHelper.EVENTS_TYPE_NEW_PHOTO_FILTER)), null, null, null);
            }

            if(currentFeedFilter.contains("status_change")){
                chkFeedFilterStatusChange.setTextColor(ThemeHelper.getThemeColor(this));
                chkFeedFilterStatusChange.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(ThemeHelper.getDrawableResId(ThemeHelper.EVENTS_TYPE_STATUS_CHANGED_FILTER)), null, null, null);
            }

            if(currentFeedFilter.contains("wall")){
                chkFeedFilterWall.setTextColor(ThemeHelper.getThemeColor(this));
                chkFeedFilterWall.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(ThemeHelper.getDrawableResId(ThemeHelper.EVENTS_TYPE_WALL_FILTER)), null, null, null);
            }
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
