/*
 * Key and value pair whose equality and hash cover both fields, with toString giving the value
 * alone.
 */
package com.renvodor.pharmacy.listeners;

public class NamedItem {
    private String key;
    private String value;

    public NamedItem(String key,String value) {
        this.key = key;
        this.value = value;
    }

    public NamedItem() {
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NamedItem namedItem = (NamedItem) o;

        // Null-safe comparison: two null keys count as equal, a null and a non-null key do not,
        // and values follow the same rule.
        if (key != null ? !key.equals(namedItem.key) : namedItem.key != null) return false;
        if (value != null ? !value.equals(namedItem.value) : namedItem.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        // Combines the two field hashes with multiplier 31, using 0 for a null field, so equal
        // items hash alike.
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return value;
    }
}
