/*
 * Callback that receives a progress value as a float.
 */
package progress.view.callback;

public interface ProgressListener {
    void onProgressChanged(float progress);
}
