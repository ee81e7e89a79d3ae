/*
 * Callback reporting a range's maximum and how much is completed.
 */
package h.a.a.listener;

public interface OnRangeChangeListener {
    void onRangeChanged(int maxRange, int completed);
}
