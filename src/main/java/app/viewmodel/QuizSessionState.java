/*
 * Plain state for one quiz session: the Exam, two scores, chosen answer indexes, timers, status
 * flags, and lists of given and wrong answers. getCurrentQuestion is its only logic and reads exam
 * and questionIndex together.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Badge2;
import app.model.Exam;
import app.model.Question;
import app.model.UserProfile2;

import java.util.ArrayList;

public class QuizSessionState extends ViewModel {
    public Exam exam;
    public boolean oppOnline = true;
    public UserProfile2 section;
    public boolean autoAdvance = true; // activat per defecte
    public boolean timerStopped = false;
    public boolean myAnswered = false;
    public double myScore = 0;
    public double oppScore = 0;
    public long elapsedTime = 0;
    public long questionTimeLeft = 20;
    public int questionIndex = -1;
    public int myChoiceIndex = -1;

    // Flags d’estat
    public int oppChoiceIndex = -1;
    public boolean submitted = false;
    public boolean oppAnswered = false;

    public boolean oppLeft = false;
    public boolean questionTimedOut = false;
    public boolean networkErrorShown = false;

    public ArrayList<Badge2> answers = new ArrayList<>();
    public ArrayList<Badge2> wrongAnswers = new ArrayList<>();
    public boolean nextQuestionScheduled = false;

    public QuizSessionState() {}

    public Question getCurrentQuestion() {
        // Returns null until an exam with questions is set and questionIndex has moved off -1. An
        // index at or past the end also gives null; for example, three questions with
        // questionIndex 3 returns null. A negative index other than -1 reaches get and throws.
        if (exam != null && exam.getQuestions() != null && questionIndex != -1 && questionIndex < exam.getQuestions().size()) {
            return exam.getQuestions().get(questionIndex);
        }
        return null;
    }

}
