/*
 * Works asynchronously: start hands over the Completion, which later gets the manifest and a
 * success flag.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * Supplies the manifest of a download once started; the completion gets null on failure.
 */
public interface ManifestProvider
{
    interface Completion
    {
        void onComplete(Manifest manifest, boolean success);
    }

    void cancel();

    void start(Completion completion);
}
