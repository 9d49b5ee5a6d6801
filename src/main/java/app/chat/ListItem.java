package app.chat;

/** A row of a picker list (CountryPickerDialog): the text shown and the value chosen. */
public final class ListItem {
    public final String name;
    public final String value;

    public ListItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the name, so an adapter showing toString displays the name and not the value.
     */
    @Override
    public final String toString() {
        return name;
    }
}
