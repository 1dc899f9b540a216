/*
 * ProgressRegistry.report calls onProgress on every listener added under the reported key.
 */
package tv.tok.progress;

/**
 * Told the progress (0 to 100) of a transfer registered under a key, on the transfer's thread.
 */
public abstract class ProgressListener {

    protected abstract void onProgress(int progress);
}
