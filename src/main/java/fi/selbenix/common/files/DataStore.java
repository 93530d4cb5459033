/*
 * read gives back the stored bytes; write reports through its boolean whether the bytes were kept.
 */
package fi.selbenix.common.files;

/**
 * Raw bytes kept somewhere that outlives the process.
 */
public interface DataStore {
    byte[] read();

    boolean write(byte[] data);
}
