package fi.selbenix.ads;

import android.os.AsyncTask;
import android.os.Process;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps track of which ads are stored in which ad container directory.
 *
 * The mapping is cached in the file adstates.json in the base directory.
 * It maps each container directory path to Properties that map ad
 * identifiers to the remote URLs of the ads.
 */
public class AdDiskMapper {
	/**
	 * The key is the container directory path as given by File.getPath(), not a canonical path.
	 * Two spellings of one directory become two entries.
	 */
	public Map<String, Properties> mContainers = new HashMap<>();
	public File mBaseDirectory;

	public static File getAdStateFile(File base) {
		return new File(base, "adstates.json");
	}

	/**
	 * Tries to load ad data stored in JSON on disk. If the data exists,
	 * return the container data.
	 * @param base Ad base directory open in the file system.
	 * @return null if data could not be loaded, or map that contains original
	 *         path of the ad container dirs in disk as keys and remote URLs as
	 *         Properties values.
	 */
	public static Map<String, Properties> loadDatabase(File base) {
		JSONObject root = Helpers.loadJsonObject(getAdStateFile(base));
		Map<String, Properties> map = null;
		if (root != null) {
			map = parseAdData(root);
			Log.debug("Ads loaded.");
		} else {
			Log.debug("Could not load ad state data.");
		}
		return map;
	}

	/**
	 * Find ad container dir paths which have {@code old} in the beginning from
	 * ad mappings json file and change those to point to {@code neww} path.
	 * Then save the new data to disk.
	 * <p>
	 *     Note that this involves reading the ad container mappings from disk
	 *     and if this method is made to be run very often it will cause
	 *     unnecessary disk reads.
	 * </p>
	 * @param old The path part which should be replaced.
	 * @param neww The new path part which should replace {@code old} in path.
	 */
	public static void migrateSlotAdContainerDirs(File old, File neww) {
		// The database is read from the new base, so the state file must already be there before
		// paths are rewritten.
		Map<String, Properties> properties = loadDatabase(neww);
		if (properties == null) {
			return;
		}
		// Changes go into a copy so that removing keys does not disturb the keySet being iterated.
		Map<String, Properties> newProperties = new HashMap<>(properties);

		for(String key : properties.keySet()) {
			// If key starts with "old" path.
			if (key.startsWith(old.getPath())) {
				// String.replace changes every occurrence of the old path, not only the prefix.
				// For example, old "/a" turns "/a/x/a" into "/b/x/b".
				String newKey = key.replace(old.getPath(), neww.getPath());
				Log.verbose("Fixing container path '" + key + "' to '" + newKey + "'");
				// If newKey already exists, its Properties are overwritten by this entry.
				newProperties.put(newKey, properties.get(key));
				newProperties.remove(key);
			}
		}
		saveAdData(newProperties, neww);

	}

	public static Map<String,Properties> parseAdData(JSONObject root) {
		Map<String, Properties> map = new HashMap<>();
		// If parsing fails, the entries parsed so far are still returned, so the result can be
		// partial but is never null.
		try {
			Iterator<String> it = root.keys();
			String key;
			while (it.hasNext()) {
				key = it.next();
				JSONObject core = root.getJSONObject(key);
				Properties propertiesForKey = new Properties();
				Iterator<String> slotIt = core.keys();
				while(slotIt.hasNext()) {
					String slotId = slotIt.next();
					String url = core.getString(slotId);
					propertiesForKey.setProperty(slotId, url);
				}
				map.put(key, propertiesForKey);
			}
		} catch (Exception e) {
			Log.error("Error parsing JSON", e);
		}
		return map;
	}

	public static void saveAdData(Map<String, Properties> containers, File base) {
		try {
			JSONObject root = new JSONObject();
			for(String key : containers.keySet()) {
				Properties core = containers.get(key);
				root.put(key, new JSONObject(core));
			}
			String value = root.toString();
			Helpers.saveStringToDisk(getAdStateFile(base), value);
		} catch (Exception e) {
			Log.error("Couldn't create JSON.", e);
		}
	}

	public static void saveAdDataAsync(final Map<String, Properties> containers, final File base, Executor executor) {
		// Only the outer map is copied. The Properties objects are shared, so later changes to
		// them may show up in the background write.
		final Map<String, Properties> containersCopy = new HashMap<>(containers);
		new AsyncTask<Void, Void, Void>() {

			@Override
			public Void doInBackground(Void... voids) {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				saveAdData(containersCopy, base);
				return null;
			}
		}.executeOnExecutor(executor);
	}


	/**
	 * A single thread keeps saves in the order they were submitted, so a later snapshot is not
	 * overwritten by an earlier one.
	 */
	public final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	public void add(Ad ad) {
		final File base = mBaseDirectory;
		// Calling loadContainers first is required, since it sets the base directory where saves
		// go.
		if (base == null) {
			throw new IllegalStateException("Containers have not been loaded");
		}
		String containerDirPath = ad.getContainerDir().getPath();
		Properties container    = mContainers.get(containerDirPath);
		if (container == null) {
			container = new Properties();
			container.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
			mContainers.put(containerDirPath, container);
		} else {
			container.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
		}
		saveAdDataAsync(mContainers, base, EXECUTOR);
	}

	/**
	 * Loads the saved container mapping from the given base directory.
	 * @return The container mapping, may be empty.
	 */
	public Map<String, Properties> loadContainers(File base) {
		// The base is set even when loading fails, so later add and remove calls work on an empty
		// map.
		mBaseDirectory = base;
		Map<String, Properties> loaded = loadDatabase(base);
		if (loaded != null) {
			mContainers = loaded;
		}

		return mContainers;
	}

	public void remove(File containerFolder) {
		File base = mBaseDirectory;
		if (base == null) {
			throw new IllegalStateException("Containers have not been loaded");
		}
		mContainers.remove(containerFolder.getPath());
		saveAdDataAsync(mContainers, base, EXECUTOR);
	}

	public void remove(String identifier, File containerFolder) {
		File base = mBaseDirectory;
		if (base == null) {
			throw new IllegalStateException("Containers have not been loaded");
		}
		Properties container = mContainers.get(containerFolder.getPath());
		// Nothing is saved when the container is unknown.
		if (container != null) {
			container.remove(identifier);
			saveAdDataAsync(mContainers, base, EXECUTOR);
		}
	}
}
