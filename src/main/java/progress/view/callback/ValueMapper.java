package progress.view.callback;

/**
 * Maps a progress value to visual properties of the progress indicator.
 */
public interface ValueMapper {

    /**
     * Each method maps the same progress value to one visual property.
     */
    int mapColor(float value);

    int mapStrokeWidth(float value);

    int mapAngleOffset(float value);

    int mapGradientAngle(float value);
}
