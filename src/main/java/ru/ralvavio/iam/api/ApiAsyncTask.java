/*
 * Blocks the background step of an AsyncTask until the app's shared ActiveRecord base and database
 * are set and open, then runs doInBackground2, where subclasses put their work.
 */
package ru.ralvavio.iam.api;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.helpers.AsyncTask;

public abstract class ApiAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @Override
    final protected Result doInBackground(Params... params) {
        // Wait until the database is ready
        while (App.activeRecordBase == null || App.database == null || !App.database.isOpen()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        return doInBackground2(params);
    }

    /**
     * Runs on the background thread only after the database check has passed.
     */
    protected abstract Result doInBackground2(Params... params);
}
