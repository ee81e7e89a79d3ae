/*
 * Plain, non-observable exam state: two Exam fields, a source profile, timing values with timeLeft
 * starting at 20, status flags, and two Badge2 lists named for this user's answers and the
 * opponent's.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Badge2;
import app.model.Exam;
import app.model.UserProfile2;

import java.util.ArrayList;

public class ProgressState extends ViewModel {

    public boolean isSubmitting;
    public boolean isFinished = false;
    public boolean answered = false;
    public boolean isFirstUser;
    public long examTime = 0;
    public long timeLeft = 20;
    public Exam exam;
    public Exam examUser1;
    public boolean isWaiting = true;
    public UserProfile2 sourceExam;
    public ArrayList<Badge2> myAnswers = new ArrayList<>();
    public ArrayList<Badge2> opponentAnswers = new ArrayList<>();

    public ProgressState() {
    }

}
