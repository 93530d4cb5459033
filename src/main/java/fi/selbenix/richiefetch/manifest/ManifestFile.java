/*
 * Immutable description of one manifest entry: the resolved remote URL, the path relative to the
 * content directory, the sha256 hash id, the size in bytes and the encryption type.
 */
package fi.selbenix.richiefetch.manifest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ManifestFile
{
    /**
     * Encryption type values: NONE for an entry whose "encryption" is JSON null, and V1 for "v1".
     */
    public static final int NONE = 0;
    public static final int V1 = 1;

    /**
     * Source-only marker for int values that hold NONE or V1; it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FetchEncryptionType {}

    public final String mRemoteUrl;
    public final String mRelativePath;
    public final String mHashId;
    public final long mSize;
    public final @FetchEncryptionType int mEncryptionType;

    public ManifestFile(final String remoteUrl,
                        final String relativePath,
                        final String hashId,
                        final long size,
                        final @FetchEncryptionType int encryptionType)
    {
        mRemoteUrl = remoteUrl;
        mRelativePath = relativePath;
        mHashId = hashId;
        mSize = size;
        mEncryptionType = encryptionType;
    }

    @FetchEncryptionType
    public int getEncryptionType()
    {
        return mEncryptionType;
    }

    public String getHashId()
    {
        return mHashId;
    }

    public String getRelativePath()
    {
        return mRelativePath;
    }

    public String getRemoteUrl()
    {
        return mRemoteUrl;
    }

    public long getSize()
    {
        return mSize;
    }
}
