package app.model;

/**
 * A row of the settings list: its type (what a tap does), icon resource, title and an optional
 * image url.
 */
public class Badge {
    public int type;
    public int icon;
    public String title;
    public String image;
    public String extra;

    public Badge(int type, int icon, String title, String image, String extra) {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.image = image;
        this.extra = extra;
    }

    public int getType() {
        return type;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
