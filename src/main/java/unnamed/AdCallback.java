/*
 * Single-method callback through which an asynchronous request delivers its result.
 */
package unnamed;

/**
 * Answers one asynchronous request.
 */
public interface AdCallback<T> {
  void onResult(T result);
}
