package app.model;

/**
 * Holds a total, a position and a PageCursor, stored exactly as given.
 */
public class PagingState {
    public int total;
    public int position;
    public PageCursor cursor;

    public PagingState(int total, int position, PageCursor cursor) {
        this.total = total;
        this.position = position;
        this.cursor = cursor;
    }

    public PageCursor getCursor() {
        return cursor;
    }

    public int getPosition() {
        return position;
    }

    public int getTotal() {
        return total;
    }
}
