/*
 * Wraps a string for hash-based sets and maps so that keys compare ignoring case, by hashing and
 * comparing an upper-cased copy made once, while toString keeps the original spelling.
 */
package com.valrezo.FolderSync.WiFi;

import java.util.Locale;

public final class CaseInsensitiveKey
{
    private final String text;
    private final String normalizedKey;

    public CaseInsensitiveKey(String text)
    {
        this.text = text;
        // A fixed locale keeps the upper-casing the same whatever the device locale is.
        this.normalizedKey = this.text.toUpperCase(Locale.US);
    }

    @Override
    public String toString()
    {
        return text;
    }

    @Override
    public int hashCode()
    {
        return normalizedKey.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        // A key also equals a plain String with the same letters, though a String never equals a
        // key in return.
        if (o instanceof CaseInsensitiveKey)
            return ((CaseInsensitiveKey) o).normalizedKey.equals(normalizedKey);
        else if (o instanceof String)
            return normalizedKey.equals(((String) o).toUpperCase(Locale.US));
        else
            return false;
    }
}
