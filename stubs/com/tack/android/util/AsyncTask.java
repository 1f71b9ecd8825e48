// Stand-in for the Tack Mobile support library (com.tack.android), which no registry serves:
// only the members this app calls.
package com.tack.android.util;

/**
 * The platform AsyncTask under the library's name: doInBackground runs on a worker thread,
 * onPostExecute on the main thread and only if the task was not cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
