/*
 * Pairs a filter's display label with the drawable resource id used as its icon.
 */
package ar.com.raltarex.adapters.filter;

/**
 * A filter type, with an icon resource and a label
 */
public class FilterItem {
    private final int icon;
    private final String label;

    /**
     * Takes the label first and the icon second, the reverse of the field order.
     */
    public FilterItem(String label, int icon) {
        this.icon = icon;
        this.label = label;
    }

    public int getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "FilterItem{" +
                "icon=" + icon +
                ", label='" + label + '\'' +
                '}';
    }
}
