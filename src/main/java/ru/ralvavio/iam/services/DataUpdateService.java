/*
 * Polls the server for messages from a Handler loop with an adaptive delay. Each run sends
 * messages through the injected Api. The reply sets the delay to 2 s when the result is positive
 * and doubles it otherwise, capped at 15 minutes, or at 15 s while the app is in the foreground.
 * The same run starts a node search when lastLoadOfNodesList is over three hours old, and sends
 * the stored push registration id until it is marked as sent. onCreate starts the loop and
 * registers for EventBus events, which pull the next run forward; onDestroy undoes both.
 */
package ru.ralvavio.iam.services;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Injector;

import de.greenrobot.event.EventBus;

import roboguice.RoboGuice;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.events.AppVisibilityChangedEvent;
import ru.ralvavio.iam.events.MessagesArrivedEvent;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.serverapi.ServerApiInternal;

public class DataUpdateService extends Service {

    /**
     * Three hours in milliseconds: 10,800,000.
     */
    private static final int INTERVAL_TO_LOAD_NODES_LIST = 3 * 3600 * 1000;
    /**
     * Shared and public; at 0 the first ready run always starts a node search.
     */
    public static long lastLoadOfNodesList = 0;
    /**
     * Current delay in ms, changed by the reply callback, the not-ready guards and both event
     * handlers.
     */
    private int interval = 2000;

    private static final int PRECISION = 1 * 1000;
    private static final int MIN_INTERVAL = 2000;
    private static final int MAX_INTERVAL = 15 * 60 * 1000;
    private static final int MAX_FOREGROUND_INTERVAL = 15 * 1000;
    /**
     * The early-run shortcut applies only while the delay is below 30 s.
     */
    private static final int MAX_INTERVAL_TO_CHECK_PRECISION = 30 * 1000;

    private Api api;
    private ServerApiInternal serverApiInternal;
    private Handler handler = new Handler();
    private Runnable task = new Runnable() {

        public void run() {
            EasyTracker.getInstance().dispatch();

            // Until the app, an open database and a client id are all present, the delay is raised
            // to at least 60 s. It stays raised (2000 becomes 60000) until a reply or event resets
            // it.
            if (!App.appInitialized() || App.database == null || !App.database.isOpen() || ! Prefs.containsKey("client_id")) {
                // Removing before posting keeps at most one pending copy of the task.
                handler.removeCallbacks(task);
                interval = Math.max(60 * 1000, interval);
                handler.postDelayed(task, interval);
                return;
            }

            if (api == null) {
                getApiInstance();
                if (api == null) {
                    // some error occurred! (maybe app databases is not opened yet)
                    handler.removeCallbacks(task);
                    interval = Math.max(60 * 1000, interval);
                    handler.postDelayed(task, interval);
                    return;
                }
            }

            if (System.currentTimeMillis() - lastLoadOfNodesList > INTERVAL_TO_LOAD_NODES_LIST) {
                if (serverApiInternal == null) {
                    getServerApiInstance();
                }
                if (serverApiInternal != null) {
                    serverApiInternal.startNodeSearch(true);
                }
            }

            sendGcmId();

            // Milliseconds since the Api last updated messages.
            long d = System.currentTimeMillis() - api.getLastTimeMessagesUpdated();
            // Example: delay 8000 and d 3000 gives 8000 > 4000, so the run is deferred by 5000 and
            // lands one delay after that update. With d 7500, 8000 > 8500 fails and messages are
            // sent now.
            if (d > 0 && interval < MAX_INTERVAL_TO_CHECK_PRECISION && interval > PRECISION + d) {
                // nemnogo rano
                handler.removeCallbacks(task);
                handler.postDelayed(task, interval - d);
            }
            else {
                LogHelper.d("api", "invoke from service /messages " + (interval / 1000));

                // The next run is posted only from this callback, so the loop continues once
                // sendMessages invokes it.
                api.sendMessages(new ApiCallback<Integer>() {
                    public void callback(ApiResult<Integer> result) {
                        // Example: result 3 sets 2000; a result of 0 or null turns 8000 into
                        // 16000, cut to 15000 in the foreground; 480000 doubles to 960000, capped
                        // at 900000.
                        if (result.result != null && result.result > 0) {
                            interval = MIN_INTERVAL;
                        }
                        else {
                            interval *= 2;
                        }
                        if (interval > MAX_INTERVAL) {
                            interval = MAX_INTERVAL;
                        }

                        if (App.inForeground() && interval > MAX_FOREGROUND_INTERVAL) {
                            interval = MAX_FOREGROUND_INTERVAL;
                        }

                        handler.removeCallbacks(task);
                        handler.postDelayed(task, interval);
                    }
                });
            }

        }
    };

    // send C2DM registration id to the our server
    private void sendGcmId() {
        // The sent flag is set only on a non-null result, so a null reply retries on the next run.
        if (Prefs.containsKey("C2DM_REGISTRATION_ID") && ! Prefs.getBooleanProperty("C2DM_REGISTRATION_ID_SENT_TO_SERVER")) {
            api.sendC2dmRegistrationIdToServer(new ApiCallback<Boolean>() {
                @Override
                public void callback(ApiResult<Boolean> result) {
                    if (result.result != null) {
                        Prefs.addBooleanProperty("C2DM_REGISTRATION_ID_SENT_TO_SERVER", true);
                        LogHelper.i("c2dm", "registration id sent to server");
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d("api", "start DataUpdateService");
        getApiInstance();
        // First run 2 s after creation.
        handler.postDelayed(task, interval);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(task);
        super.onDestroy();
    }

    /**
     * On failure api stays null; run checks for that and backs off.
     */
    private void getApiInstance() {
        Application app = getApplication();
        try {
            Injector i = RoboGuice.getBaseApplicationInjector(app);
            api = i.getInstance(Api.class);
        }
        catch (Exception e) {
            // do nothing
        }
    }

    private void getServerApiInstance() {
        Application app = getApplication();
        try {
            Injector i = RoboGuice.getBaseApplicationInjector(app);
            serverApiInternal = i.getInstance(ServerApiInternal.class);
        }
        catch (Exception e) {
            // do nothing
        }
    }

    // method name "onEvent" for EventBus subscribers are specific to the EventBus events bus library!
    public void onEventMainThread(MessagesArrivedEvent event) {
        // probably new messages arrived, scheduling to get them soon
        interval = MIN_INTERVAL;
        // Resetting the delay also restarts the doubling from 2 s.
        handler.removeCallbacks(task);
        handler.postDelayed(task, interval);
    }

    // method name "onEvent" for EventBus subscribers are specific to the EventBus events bus library!
    public void onEventMainThread(AppVisibilityChangedEvent event) {
        // Only shortens the delay; leaving the foreground does not lengthen it, later doubling
        // does.
        if (App.inForeground() && interval > MAX_FOREGROUND_INTERVAL) {
            interval = MAX_FOREGROUND_INTERVAL;
            handler.removeCallbacks(task);
            handler.postDelayed(task, interval);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}
