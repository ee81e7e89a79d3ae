/*
 * Holds plain, non-observable playback state for an Exam: speed, position, a clip length starting
 * at 20, status flags and a list of Badge2 answers. As a ViewModel it survives configuration
 * changes.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Badge2;
import app.model.Exam;

import java.util.ArrayList;

public class PlaybackState extends ViewModel {

    public Exam playbackExam;
    public float playbackSpeed = 0f;
    public long playbackPosition = 0;
    public long clipLength = 20;
    public boolean submitting = false;
    public boolean timerBlocked = true;
    public boolean answered = false;
    public boolean stopped = false;
    public ArrayList<Badge2> answers = new ArrayList<>();

    public PlaybackState() {}

}
