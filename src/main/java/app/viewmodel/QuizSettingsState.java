package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Badge2;
import app.model.Exam;
import app.model.UserProfile2;

import java.util.ArrayList;

/**
 * Plain fields with no LiveData, so changes reach no observers. ViewModel keeps them across
 * configuration changes.
 */
public class QuizSettingsState extends ViewModel {

    public Exam examSettings;
    public UserProfile2 section;

    // Estat de configuració
    public boolean autoAdvance = true;   // activat per defecte
    public boolean finished = false;
    public boolean paused = false;
    public double score = 0;
    public double maxScore = 0;
    public long startTime = 0;
    public long questionTime = 20;
    public boolean hintShown = false;
    public boolean saved = false;
    public boolean showExplanation = true;
    public boolean submitted = false;
    public boolean reviewing = false;

    public ArrayList<Badge2> answers = new ArrayList<>();
    public ArrayList<Badge2> wrongAnswers = new ArrayList<>();

    public QuizSettingsState() {
    }
}
