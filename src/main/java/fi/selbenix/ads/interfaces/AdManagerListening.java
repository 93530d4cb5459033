/*
 * Registers and unregisters AdManager.PersistentListener objects; removal takes the same listener
 * object that was added.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

public interface AdManagerListening {
    void addPersistentListener(AdManager.PersistentListener listener);

    void removePersistentListener(AdManager.PersistentListener listener);
}
