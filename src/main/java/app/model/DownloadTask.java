/*
 * Tracks one download as a mutable holder of the target file, a progress value and paused and
 * finished flags, with no parsing or parceling.
 */
package app.model;

import java.io.File;

public class DownloadTask {
    public File file;
    public boolean paused, finished;
    public int progress;

    public DownloadTask() {
    }

    /**
     * paused and finished start false, and progress is stored as given with no range check.
     */
    public DownloadTask(File file, int progress) {
        this.file = file;
        this.progress = progress;
    }

    public File getFile() {
        return file;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
