/*
 * Lets subclasses implement a no-argument doInBackground. The final varargs override forwards to
 * it and ignores params.
 */
package unnamed;

import android.os.AsyncTask;

/**
 * doInBackground() runs off the main thread, and onPostExecute gets its result on it.
 */
abstract class AsyncConfigTask<T> extends AsyncTask<Void, Void, T> {
  protected abstract T doInBackground();

  @Override
  protected final T doInBackground(Void... params) {
    return doInBackground();
  }
}
