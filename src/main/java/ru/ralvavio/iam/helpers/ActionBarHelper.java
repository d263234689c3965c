/*
 * Sets the action bar icon to reflect a count of new messages, either passed in by the caller or
 * fetched asynchronously from the API when the argument is null. An anonymous local object holds
 * both steps, so the async callback can reuse the same icon-choosing logic as the direct path.
 * Zero restores the launcher icon, counts above ten share one icon, and other counts pick a
 * numbered drawable by name.
 */
package ru.ralvavio.iam.helpers;

import android.app.Application;

import com.actionbarsherlock.app.ActionBar;
import com.google.inject.Injector;

import roboguice.RoboGuice;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;

public class ActionBarHelper {
    public static void updateActionBar(final ActionBar actionBar, Integer newMessagesCount) {
        new Object() {
            void updateCount(int newMessagesCount){
                if(newMessagesCount == 0) actionBar.setIcon(App.getContext().getResources().getDrawable(R.drawable.ic_launcher));
                else if(newMessagesCount > 10) actionBar.setIcon(App.getContext().getResources().getDrawable(R.drawable.ab_10));
                else {
                    // Resolves the drawable by name at runtime, e.g. a count of 3 looks up ab_3; a
                    // name with no matching resource makes getIdentifier return 0.
                    int resId = App.getContext().getResources().getIdentifier("@drawable/ab_"+newMessagesCount,
                            null,
                            App.getContext().getPackageName());
                    actionBar.setIcon(resId);
                }
            }
            void update() {
                if(newMessagesCount == null) {
                    Application app = App.getContext();
                    Injector injector = RoboGuice.getBaseApplicationInjector(app);
                    Api api = injector.getInstance(Api.class);

                    // The icon changes later, inside the callback; a null result leaves the icon
                    // as it was.
                    api.getNewMessagesCount(new ApiCallback<Integer>() {
                        @Override
                        public void callback(ApiResult<Integer> res) {
                            if(res.result != null) updateCount(res.result);
                        }
                    });
                }else {
                    updateCount(newMessagesCount);
                }

            }
        }
                .update();
    }
}
