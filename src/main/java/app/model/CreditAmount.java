package app.model;

/**
 * An amount of credit offered for a request: its value, the label shown and whether it is the
 * one selected.
 */
public class CreditAmount {
    public int value;
    public String label;
    public boolean selected;

    public CreditAmount(int value, String label, boolean selected) {
        this.value = value;
        this.label = label;
        this.selected = selected;
    }

    public int getValue() {
        return value;
    }

    public int getAmount() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
