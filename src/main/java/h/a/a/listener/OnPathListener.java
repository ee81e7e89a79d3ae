/*
 * Single-method callback that receives a selected path as a string.
 */
package h.a.a.listener;

public interface OnPathListener {

    void onPathSelected(String path);
}
