package app.model;

/**
 * Holds a total, a position and an ActionType, stored exactly as given.
 */
public class PagingState {
    public int total;
    public int position;
    public ActionType cursor;

    public PagingState(int total, int position, ActionType cursor) {
        this.total = total;
        this.position = position;
        this.cursor = cursor;
    }

    public ActionType getCursor() {
        return cursor;
    }

    public int getPosition() {
        return position;
    }

    public int getTotal() {
        return total;
    }
}
