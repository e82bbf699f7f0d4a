package com.valrezo.tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Keys are matched case-insensitively by storing each entry twice: under the exact key in
 * mOriginalValues and under its Locale.US lower-case form in this map itself.
 */
public class CaseInsensitiveHashMap<E>
        extends HashMap<String, E> {
    private static final long serialVersionUID = -22574453523208L;
    // Values stored under the keys exactly as they were given
    private final HashMap<String, E> mOriginalValues;

    public CaseInsensitiveHashMap() {
        super();
        mOriginalValues = new HashMap<String, E>();
    }

    public CaseInsensitiveHashMap(int capacity) {
        super(capacity);
        mOriginalValues = new HashMap<String, E>();
    }

    public CaseInsensitiveHashMap(CaseInsensitiveHashMap<E> map) {
        // Copying another instance fills only the lower-case entries; the exact-key copy starts
        // empty, so lookups here fall through to the lower-case form.
        super(map);
        mOriginalValues = new HashMap<String, E>();
    }

    @Override
    public E put(String key, E value) {
        // A null key is ignored and returns null rather than being stored as HashMap allows.
        E res = null;
        if (key != null) {
            // Save the original key, dropping other casings' entries so none shadows this value:
            removeOriginals(key);
            mOriginalValues.put(key, value);
            // Store with the 'canonical' Locale.US format.
            res = super.put(key.toLowerCase(Locale.US), value);
        }
        return res;
    }

    public E get(String key) {
        E res = null;
        if (key != null) {
            // We have to look in the original copy first
            res = mOriginalValues.get(key);
            if (res == null) {
                // Then we look at the 'canonical' string
                res = super.get(key.toLowerCase(Locale.US));
            }
        }
        return res;
    }

    @Override
    public E get(Object key) {
        E res = null;
        if (key instanceof String) {
            // Non-String keys, including null, always miss.
            res = get((String) key);
        }
        return res;
    }


    public boolean containsKey(String key) {
        boolean res = false;
        if (key != null) {
            // Look in the original copy
            res = mOriginalValues.containsKey(key);
            if (!res) {
                // Then we look at the 'canonical' string
                res = super.containsKey(key.toLowerCase(Locale.US));
            }
        }
        return res;
    }

    @Override
    public boolean containsKey(Object key) {
        return (key instanceof String) ? containsKey((String) key) : false;
    }

    public E remove(String key) {
        E res = null;
        if (key != null) {
        /* For the removal, it does not matter what is the actual value objects stored in the map:
         * if we don't remove both the canonical and original instances, then one will remain,
         * tricking us in particular in the containsKey method, which looks at the original and
         * if missed, then looks in the canonical
         */
            removeOriginals(key);
            // The returned value is the one held under the lower-case key, which may come from a
            // differently cased put.
            res = super.remove(key.toLowerCase(Locale.US));
        }
        return res;
    }


    @Override
    public E remove(Object key) {
        return (key instanceof String) ? remove((String) key) : null;
    }

    /** Removes the exact-key entries stored under any casing of the key. */
    private void removeOriginals(String key) {
        String canonical = key.toLowerCase(Locale.US);
        if (super.containsKey(canonical)) {
            Iterator<String> it = mOriginalValues.keySet().iterator();
            while (it.hasNext()) {
                if (it.next().toLowerCase(Locale.US).equals(canonical))
                    it.remove();
            }
        }
    }

    @Override
    public void clear() {
        // First the map of original instances
        mOriginalValues.clear();
        // And the map of 'canonical' strings
        super.clear();
    }

}
