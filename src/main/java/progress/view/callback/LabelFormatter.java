/*
 * Converts a float value into label text as a CharSequence.
 */
package progress.view.callback;

public interface LabelFormatter {
    CharSequence formatLabel(float value);
}
