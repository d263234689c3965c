package ru.ralvavio.iam.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's own AsyncTask: doInBackground runs on a shared pool, onPostExecute on the main
 * thread. Tasks always run in parallel, whatever the platform version.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final AtomicInteger sCount = new AtomicInteger(1);

    /**
     * Unbounded, because task bodies block (ApiAsyncTask waits for the database, many wait on
     * latches released by other tasks), so a fixed number of threads could deadlock.
     */
    private static final Executor sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + sCount.getAndIncrement());
        }
    });

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    /**
     * May be called from any thread. Returns this task.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
