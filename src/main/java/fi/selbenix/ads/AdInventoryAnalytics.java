/*
 * Records ad inventory analytics as rows in the ADINVENTORYEVENT table of an event store and later
 * folds those rows into one consolidated event per session. Until onAnalyticsLoggerInitCompleted
 * supplies the store, events wait in mPendingEvents and are then replayed in their original order.
 * startSession must come before endSession or any logging, and each session gets a fresh
 * identifier from the UuidProvider. Consolidation runs on the store's database thread: it reads
 * rows in _id order, groups them into Session objects, emits one event per session and deletes the
 * rows. A still-open last session is carried into the next consolidation so its later events keep
 * joining it.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInventoryAnalytics implements EventStorePlugin {

	public static final String EVENT_TYPE_SESSION_BEGIN = "session_begin";
	public static final String EVENT_TYPE_SESSION_END = "session_end";
	public static final String EVENT_TYPE_DISPLAY_OPPORTUNITY = "display_opportunity";
	public static final String EVENT_TYPE_AD_APPEAR = "ad_appear";
	public static final String EVENT_TYPE_AD_DISAPPEAR = "ad_disappear";

	public static final String EVENT_PARAM_KEY_SESSION_IDENTIFIER = "session";
	public static final String EVENT_PARAM_KEY_SLOT = "slot";

	public final Clock mClock;
	public final UuidProvider mUuidProvider;

	/**
	 * Null until onAnalyticsLoggerInitCompleted; while it is null, every event goes into
	 * mPendingEvents instead of the database.
	 */
	public EventStore mEventStore;
	public final List<EventRunnableWrapper> mPendingEvents = new ArrayList<>();

	public boolean mIsSessionOpen;
	/**
	 * Set by startSession and kept after endSession, so logging after a session ends only warns
	 * instead of throwing.
	 */
	public String mCurrentSessionIdentifier;

	// Fields which represent session data that existed on disk during
	// onConsolidateEvents.
	public Session mLastDumpedSessionForDatabaseThread;
	/**
	 * Both fields are written and read only inside runnables the event store executes, so they
	 * stay ordered with the row inserts and with consolidation.
	 */
	public String mCurrentSessionIdentifierForDatabaseThread;

	/**
	 * Work for the store is queued with execute. dbThreadRunnable runs on the database thread just
	 * before the insert, so any state it sets is in place before a later consolidation sees the
	 * row.
	 */
	public static void addEvent(EventStore eventStore, final Event eventToWrite,
								 List<EventRunnableWrapper> pendingEvents,
								 final Runnable dbThreadRunnable) {
		if (eventStore != null) {
			eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
				@Override
				public void run(SQLiteDatabase db) {
					if (dbThreadRunnable != null) {
						dbThreadRunnable.run();
					}

					ContentValues values = new ContentValues();
					values.put("EVENTTYPE", eventToWrite.nameJSON);
					values.put("PARAMETERS", eventToWrite.parametersJSON);
					// DATE holds seconds, as produced by Helpers.getDateAsSeconds.
					values.put("DATE", eventToWrite.timestamp);
					db.insert("ADINVENTORYEVENT", null, values);
				}
			});
		} else {
			pendingEvents.add(new EventRunnableWrapper(eventToWrite, dbThreadRunnable));
		}
	}

	/**
	 * If building the event fails, nothing is stored or queued.
	 */
	public static void addLifecycleEvent(EventStore eventStore, String sessionIdentifier,
										  String eventType,
										  List<EventRunnableWrapper> pendingEvents,
										  Clock clock, Runnable dbThreadRunnable) {
		Event event = createSessionLifecycleEvent(sessionIdentifier, eventType, clock);
		if (event == null) {
			return;
		}

		addEvent(eventStore, event, pendingEvents, dbThreadRunnable);
	}

	public static Event createSessionLifecycleEvent(String sessionIdentifier, String eventType,
													 Clock clock) {
		try {
			JSONArray nameJSON = new JSONArray();
			nameJSON.put(eventType);

			JSONObject parametersJSON = new JSONObject();
			parametersJSON.put(EVENT_PARAM_KEY_SESSION_IDENTIFIER, sessionIdentifier);

			JSONObject eventJson = new JSONObject();
			eventJson.put("name", nameJSON);
			eventJson.put("parameters", parametersJSON);

			long timestamp = Helpers.getDateAsSeconds(clock.getCurrentDate());
			return Event.createEventWithTimestamp(eventJson, timestamp);
		} catch (Exception e) {
			// Because we control all the input in this method, we should never get here.
			Log.error(e);
		}
		return null;
	}

	/**
	 * Always throws, so callers never continue past a failed check.
	 */
	public static void throwInvalidSessionStateException(String message) {
		throw new IllegalStateException(
				message + "\n\n" +
				"Make sure that AdManager has been initialized in Application.onCreate().\n" +
				"Please see http://developer.example/android for details.\n\n");
	}

	public static void throwSessionNotOpenExceptionWithInstructions() {
		throwInvalidSessionStateException("Richie Ad Inventory Analytics session not open.");
	}

	public AdInventoryAnalytics(UuidProvider uuidProvider, Clock clock) {
		mUuidProvider = uuidProvider;
		mClock = clock;
	}

	public void endSession() {
		// Throws if no session was ever started, or if the current one was already ended.
		if (mCurrentSessionIdentifier == null) {
			throwSessionNotOpenExceptionWithInstructions();
		}
		if (!mIsSessionOpen) {
			throwSessionNotOpenExceptionWithInstructions();
		}
		// The flag is cleared before the end row is queued; the identifier is kept for any later
		// warn-only events.
		mIsSessionOpen = false;

		addLifecycleEvent(
				mEventStore, mCurrentSessionIdentifier, EVENT_TYPE_SESSION_END, mPendingEvents,
				mClock, null);
	}

	/**
	 * Add ad appearance event.
	 * @param slotIdentifier Identifier for the ad slot where the ad appeared.
	 */
	public void logAdAppearanceEvent(String slotIdentifier) {
		addEvent(slotIdentifier, EVENT_TYPE_AD_APPEAR);
	}

	@SuppressWarnings("JavadocReference")
	/**
	 * Add ad disappearance event.
	 * @param slotIdentifier Identifier for the ad slot where the ad disappeared. See also {@link #logAdAppearanceEvent(String)}.
	 */
	public void logAdDisappearanceEvent(String slotIdentifier) {
		addEvent(slotIdentifier, EVENT_TYPE_AD_DISAPPEAR);
	}

	/**
	 * Add display opportunity event.
	 * @param slotIdentifier Identified for the slot where display opportunity occurred.
	 */
	public void logAdDisplayOpportunityEvent(String slotIdentifier) {
		// Unlike appearance and disappearance, this path rejects a null or empty slot before
		// anything is recorded.
		if (slotIdentifier == null || slotIdentifier.length() == 0) {
			throw new IllegalArgumentException("Slot identifier cannot be empty.");
		}
		addEvent(slotIdentifier, EVENT_TYPE_DISPLAY_OPPORTUNITY);
	}

	@Override
	public void onAnalyticsLoggerInitCompleted(EventStore eventStore) {
		// The store is assigned before replay, so each replayed addEvent reaches the store
		// directly and never appends to the list being iterated. The list is cleared only after
		// all entries are handed over.
		mEventStore = eventStore;
		for (EventRunnableWrapper eventWrapper : mPendingEvents) {
			addEvent(mEventStore, eventWrapper.event, mPendingEvents, eventWrapper.dbThreadRunnable);
		}
		mPendingEvents.clear();
	}

	@Override
	public void onConsolidateEvents(final EventStore eventStore) {
		// The whole consolidation runs as one database-thread task, so it cannot interleave with
		// inserts or with startSession's runnable.
		eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
			@Override
			public void run(SQLiteDatabase db) {
				List<Session> sessions =
						getAdInventorySessions(db,
								mLastDumpedSessionForDatabaseThread,
								mCurrentSessionIdentifierForDatabaseThread);

				db.beginTransaction();
				try {
					for (Session session : sessions) {
						// Each consolidated event is stamped with the time of consolidation, not
						// with the session's start.
						long timestamp = Helpers.getDateAsSeconds(mClock.getCurrentDate());
						eventStore.addEvent(session.createEvent(timestamp));
					}
					// The last session is kept without its events only while it is still open, so
					// the next consolidation continues it without emitting those events a second time.
					if (sessions.size() > 0 && sessions.get(sessions.size() - 1).endTime == null) {
						mLastDumpedSessionForDatabaseThread =
								new Session(sessions.get(sessions.size() - 1));
						mLastDumpedSessionForDatabaseThread.inventoryEvents.clear();
					} else {
						mLastDumpedSessionForDatabaseThread = null;
					}
					// Deleting the rows in the same transaction means that, on an exception, the
					// rollback keeps them for the next run.
					db.delete("ADINVENTORYEVENT", null, null);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					Log.error(e);
				} finally {
					db.endTransaction();
				}
				// Runs after endTransaction, because SQLite cannot VACUUM inside a transaction. It
				// reclaims the space freed by the delete.
				db.execSQL("VACUUM");
			}
		});
	}

	public void startSession() {
		if (mIsSessionOpen) {
			throwInvalidSessionStateException(
					"Richie Ad Inventory Analytics session is already open.");
		}
		final String currentSessionIdentifier = mUuidProvider.getUuid();
		mCurrentSessionIdentifier = currentSessionIdentifier;
		mIsSessionOpen = true;

		// The runnable attached here runs on the database thread as the begin row is written. It
		// records the new identifier and drops any session carried from before.
		addLifecycleEvent(mEventStore,
				currentSessionIdentifier, EVENT_TYPE_SESSION_BEGIN, mPendingEvents, mClock,
				new Runnable() {
					@Override
					public void run() {
						mCurrentSessionIdentifierForDatabaseThread = currentSessionIdentifier;
						mLastDumpedSessionForDatabaseThread = null;
					}
				});
	}

	private void addEvent(String slotIdentifier, String eventType) {
		// Only a session that was never started throws. After endSession, events are still stored
		// under the last identifier.
		if (mCurrentSessionIdentifier == null) {
			throwSessionNotOpenExceptionWithInstructions();
		}
		if (!mIsSessionOpen) {
			Log.warn("Session not open when logging ad inventory event for slot: " + slotIdentifier);
		}

		Event event;
		try {
			JSONArray nameJSON = new JSONArray();
			nameJSON.put(eventType);

			JSONObject parametersJSON = new JSONObject();
			parametersJSON.put(EVENT_PARAM_KEY_SESSION_IDENTIFIER, mCurrentSessionIdentifier);
			parametersJSON.put(EVENT_PARAM_KEY_SLOT, slotIdentifier);

			JSONObject eventJson = new JSONObject();
			eventJson.put("name", nameJSON);
			eventJson.put("parameters", parametersJSON);

			long timestamp = Helpers.getDateAsSeconds(mClock.getCurrentDate());
			event = Event.createEventWithTimestamp(eventJson, timestamp);
		} catch (Exception e) {
			// Because we control all the input in this method, we should never get here.
			Log.error(e);
			// A JSON failure drops just this event.
			return;
		}

		addEvent(mEventStore, event, mPendingEvents, null);
	}

	/**
	 * endTime is null while a session is open, a Long after an end row, or JSONObject.NULL when it
	 * ended without one.
	 */
	public static class Session {

		public final String identifier;
		public final long startTime;
		public Object endTime;
		public final List<Map<String, Object>> inventoryEvents = new ArrayList<>();

		public Session(String identifier, long start) {
			this.identifier = identifier;
			startTime = start;
		}

		/**
		 * The list is new, but the event maps inside it are shared with the source.
		 */
		public Session(Session somethingToCloneFrom) {
			identifier = somethingToCloneFrom.identifier;
			startTime = somethingToCloneFrom.startTime;
			endTime = somethingToCloneFrom.endTime;
			for (Map<String, Object> inventoryEvent : somethingToCloneFrom.inventoryEvents) {
				inventoryEvents.add(inventoryEvent);
			}
		}

		/**
		 * The name is a fixed one-element array. "end" is left out while endTime is null and is
		 * written as JSON null for an abandoned session.
		 */
		public Event createEvent(long timestamp) throws JSONException {
			JSONArray nameJson = new JSONArray();
			nameJson.put("fi.selbenix.adinventory");

			JSONObject parameters = new JSONObject();
			parameters.put("sessionIdentifier", identifier);
			parameters.put("start", startTime);

			JSONArray events = new JSONArray();
			for (Map<String, Object> inventoryEvent : inventoryEvents) {
				events.put(new JSONObject(inventoryEvent));
			}
			parameters.put("adInventoryEvents", events);

			if (endTime != null) {
				parameters.put("end", endTime);
			}

			return Event.createEventWithTimestamp(nameJson.toString(), parameters.toString(),
					timestamp);
		}
	}

	/**
	 * Example: the rows begin A, opportunity s1, end A, begin B, appear s2 give A (end set, one
	 * event) and B. B stays open if B is the live identifier.
	 */
	public static List<Session> getAdInventorySessions(SQLiteDatabase db,
													 Session lastDumpedSession,
													 String currentSessionIdentifier) {
		Cursor adInventoryCursor = db.query("ADINVENTORYEVENT", null, null, null, null, null, "_id",
				null);

		ArrayList<Session> sessions = new ArrayList<>();
		// Starting from a copy lets rows after the last consolidation continue the carried
		// session.
		Session currentSession = lastDumpedSession != null ? new Session(lastDumpedSession) : null;

		if (adInventoryCursor.moveToFirst()) {
			do {
				Event event = getAdInventoryEvent(adInventoryCursor);

				String eventType;
				JSONObject parameters;
				try {
					parameters = new JSONObject(event.parametersJSON);
					eventType = new JSONArray(event.nameJSON).getString(0);
				} catch (Exception e) {
					Log.error(e);
					continue;
				}
				// Session has no equals override, so contains compares identity. An end row
				// already listed the session and leaves currentSession set, so the next begin does
				// not add it again.
				if (EVENT_TYPE_SESSION_BEGIN.equals(eventType)) {
					// Make sure old session is disposed of, in case cleanup
					// process failed.
					if (currentSession != null) {
						if (!sessions.contains(currentSession)) {
							if (currentSession.endTime == null) {
								// A session replaced before any end row is closed with JSON null
								// to mark it as unfinished.
								currentSession.endTime = JSONObject.NULL;
							}
							sessions.add(currentSession);
							currentSession = null;
						}
					}
					// New session.
					String sessionIdentifier;
					try {
						sessionIdentifier =
								parameters.getString(EVENT_PARAM_KEY_SESSION_IDENTIFIER);
					} catch (Exception swallowed) {
						Log.error(swallowed);
						// A begin row without a session identifier is skipped entirely.
						continue;
					}
					currentSession = new Session(sessionIdentifier, event.timestamp);
				} else if (EVENT_TYPE_SESSION_END.equals(eventType)) {
					// An end row with no current session is logged and dropped.
					if (currentSession == null) {
						Log.error("No session open for end session event at ' " +
								event.timestamp + ": " + parameters.toString());
					} else {
						currentSession.endTime = event.timestamp;
						sessions.add(currentSession);
					}
				} else if (EVENT_TYPE_DISPLAY_OPPORTUNITY.equals(eventType)) {
					if (currentSession == null) {
						Log.error("No session open for display opportunity event at ' " +
								event.timestamp + ": " + parameters.toString());
					} else {
						String slotIdentifier;
						try {
							slotIdentifier = parameters.getString(EVENT_PARAM_KEY_SLOT);
						} catch (Exception swallowed) {
							Log.error(swallowed);
							continue;
						}

						// These map keys become fields of the objects in adInventoryEvents when
						// createEvent serializes the session.
						Map<String, Object> inventoryEvent = new HashMap<>();
						inventoryEvent.put("timestamp", event.timestamp);
						inventoryEvent.put("slot", slotIdentifier);
						inventoryEvent.put("type", "displayOpportunity");
						currentSession.inventoryEvents.add(inventoryEvent);
					}
				} else if (EVENT_TYPE_AD_APPEAR.equals(eventType)) {
					if (currentSession == null) {
						Log.error("No session open for inventory event at ' " +
								event.timestamp + ": " + parameters.toString());
					} else {
						String slotIdentifier;
						try {
							slotIdentifier = parameters.getString(EVENT_PARAM_KEY_SLOT);
						} catch (Exception swallowed) {
							Log.error(swallowed);
							continue;
						}

						Map<String, Object> inventoryEvent = new HashMap<>();
						inventoryEvent.put("timestamp", event.timestamp);
						inventoryEvent.put("slot", slotIdentifier);
						inventoryEvent.put("type", "adAppear");
						currentSession.inventoryEvents.add(inventoryEvent);
					}
				} else if (EVENT_TYPE_AD_DISAPPEAR.equals(eventType)) {
					if (currentSession == null) {
						Log.error("No session open for inventory event at ' " +
								event.timestamp + ": " + parameters.toString());
					} else {
						String slotIdentifier;
						try {
							slotIdentifier = parameters.getString(EVENT_PARAM_KEY_SLOT);
						} catch (Exception swallowed) {
							Log.error(swallowed);
							continue;
						}

						Map<String, Object> inventoryEvent = new HashMap<>();
						inventoryEvent.put("timestamp", event.timestamp);
						inventoryEvent.put("slot", slotIdentifier);
						inventoryEvent.put("type", "adDisappear");
						currentSession.inventoryEvents.add(inventoryEvent);
					}
				} else{
					Log.error("Unknown event type: " + eventType);
				}
			} while (adInventoryCursor.moveToNext());
		}
		adInventoryCursor.close();

		// The session is added unless it is already the last entry, which happens when an end row
		// closed it.
		if (currentSession != null &&
				(sessions.size() == 0 || sessions.get(sessions.size() - 1) != currentSession)) {
			// Only the live session may stay open with a null endTime; any other session left open
			// is closed with JSON null.
			if (!currentSession.identifier.equals(currentSessionIdentifier)) {
				// Current session is not the one in session.
				// It should have been closed first, but let's put the null
				// there anyway for "open session".
				currentSession.endTime = JSONObject.NULL;
			}
			sessions.add(currentSession);
		}

		return sessions;
	}

	public static Event getAdInventoryEvent(Cursor cursor) {
		return Event.createEventWithTimestamp(
				cursor.getString(cursor.getColumnIndex("EVENTTYPE")),
				cursor.getString(cursor.getColumnIndex("PARAMETERS")),
				cursor.getLong(cursor.getColumnIndex("DATE")));
	}

	/**
	 * Called once per startSession to get the new session identifier.
	 */
	public interface UuidProvider {
		public String getUuid();
	}

	/**
	 * Keeps a queued event together with its database-thread runnable, so replay still runs the
	 * runnable before the insert.
	 */
	public static class EventRunnableWrapper {
		public final Event event;
		public final Runnable dbThreadRunnable;

		public EventRunnableWrapper(Event e, Runnable r) {
			event = e;
			dbThreadRunnable = r;
		}
	};

}
