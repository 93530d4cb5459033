package fi.selbenix.ads;

import fi.selbenix.common.Log;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.net.URL;

/**
 * Base class for individual ads that know their local and remote URLs and
 * internal state.
 */
public class Ad {
	
	/**
	 * Represents the state the ad is in.
	 */
	public enum State {
		/**
		 * The ad is in the directory it's supposed to be and available when needed.
		 */
		EXISTS,
		/**
		 * The ad files are being copied.
		 */
		COPYING,
		/**
		 * The ad is being downloaded.
		 */
		DOWNLOADING,
		/**
		 * The local ad files have been removed.
		 */
		DELETED,
		/**
		 * Ad was just created.
		 */
		NEW
	}

	/**
	 * Ad kinds are plain int constants; the annotation is kept only at source level, so nothing
	 * checks it at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface AdType {}
	public static final int UNKNOWN_AD = 0;
	public static final int NATIVE_AD = 1;
	public static final int MRAID_AD = 2;
	public final String		mIdentifier;
	public final URL			mRemoteURL;
	public final File			mContainerDir;
	public final AdManagerInternal mAdManager;
	public State				mState = State.NEW;
	public long				mByteSize;

	public Ad(String identifier, URL remoteURL, File containerDir, AdManagerInternal adManager) {
		// A null identifier fails here with a NullPointerException instead, and blank means empty
		// only, so a single space is accepted.
		if(identifier.length() == 0){
			throw new IllegalArgumentException("identifier cannot be blank");
		}
		mIdentifier   = identifier;
		mRemoteURL    = remoteURL;
		mContainerDir = containerDir;
		mAdManager    = adManager;
	}

	public AdManagerInternal getAdManagerInternal() {
		return mAdManager;
	}

	/**
	 * Get the resource size in bytes.
	 * @return Return the resource size measured in bytes.
	 */
	public long getByteSize() {
		return mByteSize;
	}

	/**
	 * Parent directory for the ad directories.
	 * @return Return the parent directory for all slot ad directories.
	 */
	public File getContainerDir() {
		return mContainerDir;
	}

	/**
	 * Get the local ad directory.
	 * @return The local directory that would contain this ad's files
	 *         when completed downloads. It might not exist yet on the disk.
	 */
	public File getDir() {
		// The ad directory is named by its identifier, so two ads with the same identifier in one
		// container share one directory.
		return new File(mContainerDir, mIdentifier);
	}

	/**
	 * Gets the identifier of this ad.
	 */
	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Gets the local path that ad container is, or would be when ready.
	 */
	public File getLocalIndex() {
		// This is the same path as getDir() plus "index.html".
		return new File(getContainerDir(), getIdentifier() + File.separator + "index.html");
	}

	/**
	 * Gets the URL for local ad container, or where it would be when ready.
	 */
	public String getLocalIndexURL() {
		URI uri = getLocalIndex().toURI();
		return uri.getScheme() + "://" + uri.getPath();
	}

	/**
	 * Gets the url from which the ad resource is loaded.
	 */
	public URL getRemoteURL() {
		return mRemoteURL;
	}

	/**
	 * Get the current state of resource download / copying process.
	 * @return Return one of the possible state.
	 */
	public State getState() { return mState; }

	/**
	 * The location for ad where it is being downloaded
	 */
	public File getTempDir() {
		// Every ad in one container gets the same temp directory, so downloads into one container
		// share it.
		return new File(mContainerDir, "RichieTempDir");
	}

	/**
	 * Gets a value indicating whether it is possible to get the local file.
	 * @return {@code false} if not possible.
	 */
	public boolean isOrWillBeAvailableOnDisk() {
		// NEW and DELETED are the only states that count as not on disk.
		return mState == State.EXISTS || mState == State.COPYING || mState == State.DOWNLOADING;
	}

	public void setByteSize(long size) {
		mByteSize = size;
	}

	public void setState(State state) {
		Log.debug("Setting state: " + (state.toString()));
		mState = state;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Ad@");
		// This uses the identity hash rather than any overridden hashCode, so each instance prints
		// differently.
		builder.append(Integer.toHexString(super.hashCode()));
		builder.append("{");
		builder.append(" identifier='").append(getIdentifier()).append("'");
		builder.append(", url='").append(getRemoteURL()).append("'");
		builder.append(", container='").append(getContainerDir()).append("'");
		return builder.toString();
	}

}
