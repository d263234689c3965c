// Stand-in for the Facebook Android SDK 3.x RequestAsyncTask, which no registry serves: runs its
// Request on the main thread's queue, after the caller has returned.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {

    private final Request mRequest;

    RequestAsyncTask(Request request) {
        mRequest = request;
    }

    RequestAsyncTask execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mRequest.run();
            }
        });
        return this;
    }
}
