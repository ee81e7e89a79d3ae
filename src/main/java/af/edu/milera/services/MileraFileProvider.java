/*
 * Adds nothing to AndroidX FileProvider and behaves exactly as that class does.
 */
package af.edu.milera.services;

import androidx.core.content.FileProvider;

public class MileraFileProvider extends FileProvider {
}
