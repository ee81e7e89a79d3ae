/*
 * Plain holder for a slot index, an Exam and a waiting flag.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Exam;

public class SlotState extends ViewModel {
    public int slotIndex;
    public Exam exam;
    public boolean waitingForResponse;
}
