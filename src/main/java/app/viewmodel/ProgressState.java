package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Badge2;
import app.model.Exam;
import app.model.UserProfile2;

import java.util.ArrayList;

/**
 * Plain fields only, so no change here is observable and screens must read them directly.
 */
public class ProgressState extends ViewModel {

    public boolean loading;
    public boolean finished = false;
    public boolean paused = false;
    public boolean hasError;
    public long startTime = 0;
    public long timeLimit = 20;
    public Exam exam;
    public Exam lastExam;
    public boolean firstLoad = true;
    public UserProfile2 sourceExam;
    public ArrayList<Badge2> correct = new ArrayList<>();
    public ArrayList<Badge2> wrong = new ArrayList<>();

    public ProgressState() {
    }

}
