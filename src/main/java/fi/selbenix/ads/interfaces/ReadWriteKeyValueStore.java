package fi.selbenix.ads.interfaces;

/**
 * String key-value store whose entries expire; a null value deletes the key.
 */
public interface ReadWriteKeyValueStore {
    /**
     * @return the value, or null when the key is missing or its entry has expired.
     */
    String get(String key);

    /**
     * Stores the value with the store's default max age.
     */
    void set(String key, String value);

    /**
     * @param maxAge seconds the entry stays valid.
     */
    void set(String key, String value, double maxAge);
}
