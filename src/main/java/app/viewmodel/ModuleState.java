/*
 * Keeps a user profile, a paged list of Post flashcards and a busy flag. The list and the flag are
 * each mirrored into LiveData created on first use. Every list method edits or replaces flashcards
 * and then republishes it, so observers receive the current list object. The image fields and the
 * page counter are plain state.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.FileAttachment2;
import app.model.Post;
import app.model.UserProfile2;

import java.util.ArrayList;
import java.util.List;

public class ModuleState extends ViewModel {


    public UserProfile2 user;
    public List<Post> flashcards = new ArrayList<>();
    public MutableLiveData<List<Post>> flashcardsData;
    public MutableLiveData<Boolean> hasFlashcardsData;
    public boolean isDeleting, isLoadingPosts, isUpdating;
    public FileAttachment2 selectedImage;
    public String capturedImagePath = null;
    public boolean isBusy;
    public int page = 1;
    public boolean pendingProfileLoad = true;

    public ModuleState() {}

    /**
     * Appends a page to the current list, which after setFlashcards is the caller's own list. data
     * must not be null.
     */
    public void addAllFlashcards(List<Post> data) {
        if (flashcardsData == null) {
            flashcardsData = new MutableLiveData<>();
        }
        flashcards.addAll(data);
        flashcardsData.setValue(flashcards);
    }


    public LiveData<Boolean> getHasFlashcards() {
        if (hasFlashcardsData == null) {
            hasFlashcardsData = new MutableLiveData<>();
            // The first call publishes false and, through setHasFlashcards, also resets isBusy.
            setHasFlashcards(false);
        }
        return hasFlashcardsData;
    }

    public LiveData<List<Post>> getFlashcards() {
        if (flashcardsData == null) {
            flashcardsData = new MutableLiveData<>();
            setFlashcards(new ArrayList<>());
        }
        return flashcardsData;
    }
    /**
     * Shifts later items up. position may equal size to append; otherwise it must be inside the
     * list.
     */
    public void insertFlashcard(int position, Post flashcard) {
        if (flashcardsData == null) {
            flashcardsData = new MutableLiveData<>();
        }
        flashcards.add(position, flashcard);
        flashcardsData.setValue(flashcards);
    }
    public void removeFlashcard(int position) {
        if (flashcardsData == null) {
            flashcardsData = new MutableLiveData<>();
        }
        // With an int argument this is List.remove(int), which removes by index.
        flashcards.remove(position);
        flashcardsData.setValue(flashcards);
    }

    public void setHasFlashcards(boolean data) {
        if (hasFlashcardsData == null) {
            hasFlashcardsData = new MutableLiveData<>();
        }
        // Keeps isBusy equal to the value being published.
        this.isBusy = data;
        hasFlashcardsData.setValue(data);
    }
    public void replaceFlashcard(int position, Post flashcard) {
        if (flashcardsData == null) {
            flashcardsData = new MutableLiveData<>();
        }
        flashcards.set(position, flashcard);
        flashcardsData.setValue(flashcards);
    }

    /**
     * Stores the caller's list itself; no copy is taken.
     */
    public void setFlashcards(List<Post> data) {
        if (flashcardsData == null) {
            flashcardsData = new MutableLiveData<>();
        }
        this.flashcards = data;
        flashcardsData.setValue(data);
    }
}
