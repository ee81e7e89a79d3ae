/*
 * Plain, non-observable state for a scored quiz round: the Exam and section, two scores, elapsed
 * time and secondsLeft starting at 20, opponent and network flags, and lists of given and wrong
 * Badge2 answers. None of its fields are published through LiveData.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Badge2;
import app.model.Exam;
import app.model.UserProfile2;

import java.util.ArrayList;

public class QuizSettingsState extends ViewModel {

    public Exam exam;
    public UserProfile2 section;

    // Estat de configuració
    public boolean started = true;   // activat per defecte
    public boolean submitting = false;
    public boolean timerPaused = false;
    public double challengerScore = 0;
    public double challengedScore = 0;
    public long elapsedTime = 0;
    public long secondsLeft = 20;
    public boolean timeoutHandled = false;
    public boolean questionTimedOut = false;
    public boolean oppOnline = true;
    public boolean networkLost = false;
    public boolean oppLeftChallenge = false;
    public boolean soloMode = false, iAnswered = false;

    public ArrayList<Badge2> answers = new ArrayList<>();
    public ArrayList<Badge2> wrongAnswers = new ArrayList<>();

    public QuizSettingsState() {
    }
}
