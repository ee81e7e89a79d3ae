package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Badge2;
import app.model.Exam;
import app.model.Question;
import app.model.UserProfile2;

import java.util.ArrayList;

public class QuizSessionState extends ViewModel {
    public Exam exam;
    public boolean showExplanation = true;
    public UserProfile2 section;
    public boolean autoAdvance = true; // activat per defecte
    public boolean finished = false;
    public boolean paused = false;
    public double score = 0;
    public double maxScore = 0;
    public long startTime = 0;
    public long questionTime = 20;
    /**
     * -1 means no current question, and getCurrentQuestion returns null for it.
     */
    public int questionIndex = -1;
    public int selectedChoice = -1;

    // Flags d’estat
    public int answerIndex = -1;
    public boolean submitted = false;
    public boolean reviewing = false;

    public boolean timerRunning = false;
    public boolean hintShown = false;
    public boolean saved = false;

    public ArrayList<Badge2> answers = new ArrayList<>();
    public ArrayList<Badge2> wrongAnswers = new ArrayList<>();
    public boolean completed = false;

    public QuizSessionState() {}

    /**
     * Returns null when there is no exam or question list, or when questionIndex is -1 or past the
     * end.
     */
    public Question getCurrentQuestion() {
        if (exam != null && exam.getQuestions() != null && questionIndex != -1 && questionIndex < exam.getQuestions().size()) {
            return exam.getQuestions().get(questionIndex);
        }
        return null;
    }

}
