/*
 * Callbacks for the start, end, progress, completion and failure of a load.
 */
package app.listener;

public interface LoadCallback {
    void onLoadStart();
    void onLoadEnd();
    void onProgress();
    void onComplete();
    void onError(Exception exception);
}
