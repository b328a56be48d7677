package unnamed;

/**
 * Answers one asynchronous request.
 */
public interface AdCallback {
  void onResult(Object result);
}
