package unnamed;

import android.os.AsyncTask;

/**
 * doInBackground() runs off the main thread, and onPostExecute gets its result on it.
 */
abstract class AsyncConfigTask extends AsyncTask<Void, Void, Object> {
  protected abstract Object doInBackground();

  @Override
  protected final Object doInBackground(Void... params) {
    return doInBackground();
  }
}
