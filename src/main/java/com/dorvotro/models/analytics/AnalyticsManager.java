/*
 * Builds analytics events as JSON and sends them to a server through a delegate that supplies
 * threading, networking, storage and per-event dimension values. Each event is assembled on the
 * calling thread. Sending is then posted to the delegate's background thread, where earlier failed
 * events are checked out of the failed-event queue, the new event is appended, and the whole list
 * is posted in one payload with the client token. The outcome of the post goes back to the queue
 * on the background thread. A separate path stores one event as a string for the next startup, and
 * construction resends that stored event.
 */
package com.dorvotro.models.analytics;

import com.dorvotro.utils.Callback;

import java.util.Iterator;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

    /**
     * Default for the extras argument; newEventJson copies every key of it into each event, so
     * anything put into this shared object would appear in all events built with the default.
     */
    public static final JSONObject EMPTY_EXTRAS = new JSONObject();

    public static final String JSON_KEY__EVENTS = "events"; // COUPLED_WITH_SERVER

    // COUPLED_WITH_SERVER
    static final String JSON_KEY__EVENT_CATEGORY = "eventCategory";
    static final String JSON_KEY__EVENT_TYPE = "eventType";
    private static final String JSON_KEY__TOKEN = "token";
    static final String JSON_KEY__EVENT_LABEL = "gaEventLabel";
    private static final String JSON_KEY__EVENT_VALUE = "gaEventValue";
    private static final String JSON_KEY__EVENT_ID = "eventId";
    private static final String JSON_KEY__TIMESTAMP_OF_EVENT = "timestampOfEvent";
    /**
     * Category used by sendView, with the screen name passed as the event type.
     */
    static final String EVENT_CATEGORY__SCREEN_VIEW = "screenView";

    private final AnalyticsManagerDelegate mDelegate;
    /**
     * Holds events whose earlier posts failed; the send path touches it only from background
     * tasks, while clearFailedEventQueue reaches it directly.
     */
    private final AnalyticsFailedEventQueue mFailedEventQueue;

    //------------------------------------------------------
    // Lifecycle
    //------------------------------------------------------

    public AnalyticsManager(final AnalyticsManagerDelegate delegate) {

        mDelegate = delegate;
        // Both fields are assigned before init() runs, because the task it posts reads the
        // delegate and, if an old event exists, sends through the failed-event queue.
        mFailedEventQueue = new AnalyticsFailedEventQueue(this);

        // This should always be the last line of the constructor
        init();
    }

    private void init() {
        // Resends the event stored by saveEventLocallyForNextStartup during an earlier session; a
        // null or empty string means none was stored. Parse and send errors are caught as
        // Throwable and only logged, so a corrupt stored string does not throw on the background
        // thread.
        delegate().postToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String oldEventString = delegate().getEventSavedDuringPreviousAppSession();
                    if (StringUtils.isNotEmpty(oldEventString)) {
                        final JSONObject oldEventJson = new JSONObject(oldEventString);
                        sendEventJson(oldEventJson);
                    }
                } catch (final Throwable ex) {
                    delegate().logError(ex);
                }
            }
        });
    }

    //------------------------------------------------------
    // Getters
    //------------------------------------------------------

    public AnalyticsManagerDelegate delegate() {
        return mDelegate;
    }

    //------------------------------------------------------
    // JSON Building Logic
    //------------------------------------------------------

    JSONObject newEventJson(final String eventCategory, final String eventType) throws JSONException {
        return newEventJson(eventCategory, eventType, null, null, EMPTY_EXTRAS);
    }

    /**
     * Builds one event: a fresh random UUID as eventId, the delegate's current ISO timestamp, the
     * category and type, then the label and value only when non-null. Later puts overwrite earlier
     * ones with the same key, so precedence runs base fields, then extras, then delegate
     * dimensions, then overrides. For example, an extras entry named eventType replaces the type
     * argument, and an override replaces the delegate's value for that dimension. extras must not
     * be null, since its keys are iterated directly.
     */
    JSONObject newEventJson(final String eventCategory, final String eventType, final String eventLabel, final Long eventValue, final JSONObject extras, final AnalyticsDimensionOverride... dimensionOverrides) throws JSONException {

        final JSONObject eventJson = new JSONObject();
        final String collectionDateIso = mDelegate.getCurrentIsoTimestamp();

        eventJson.put(JSON_KEY__EVENT_ID, UUID.randomUUID().toString());
        eventJson.put(JSON_KEY__EVENT_CATEGORY, eventCategory);
        eventJson.put(JSON_KEY__EVENT_TYPE, eventType);
        eventJson.put(JSON_KEY__TIMESTAMP_OF_EVENT, collectionDateIso);

        if (eventLabel != null) {
            eventJson.put(JSON_KEY__EVENT_LABEL, eventLabel);
        }

        if (eventValue != null) {
            eventJson.put(JSON_KEY__EVENT_VALUE, eventValue);
        }

        for (final Iterator<String> extraKeys = extras.keys(); extraKeys.hasNext(); ) {
            final String extrasKey = extraKeys.next();
            eventJson.put(extrasKey, extras.get(extrasKey));
        }

        addDimensionsToJsonFromDelegate(eventJson, eventCategory, eventType);
        addDimensionsFromOverrides(eventJson, dimensionOverrides);

        return eventJson;
    }

    //------------------------------------------------------
    // Logic
    //------------------------------------------------------

    public void sendView(final String screenName) {
        // Screen views carry no label or value, only the screen name as the type.
        sendEvent(EVENT_CATEGORY__SCREEN_VIEW, screenName, null, null);
    }

    public void sendTiming(final String category, final String type, final String lbl, final long elapsedMillis) {
        // The elapsed time becomes the numeric event value, boxed so it is never null and always
        // written.
        sendEvent(category, type, lbl, Long.valueOf(elapsedMillis));
    }

    public void sendEvent(final String category, final String type) {
        sendEvent(category, type, null, null);
    }

    public void sendEvent(final String category, final String type, final String lbl, final Long value, final AnalyticsDimensionOverride... dimensionOverrides) {
        sendEvent(category, type, lbl, value, EMPTY_EXTRAS, dimensionOverrides);
    }

    /**
     * The JSON is built here on the caller's thread, so the timestamp and dimension values reflect
     * the moment of the call; only the network work is deferred. A JSONException drops the event
     * after logging it.
     */
    public void sendEvent(final String category, final String type, final String lbl, final Long value, final JSONObject extras, final AnalyticsDimensionOverride... dimensionOverrides) {
        try {
            final JSONObject eventJson = newEventJson(category, type, lbl, value, extras, dimensionOverrides);
            sendEventJson(eventJson);
        } catch (final JSONException ex) {
            delegate().logError(ex);
        }
    }

    /**
     * The queue methods reached from here are named as background-thread-only, so the whole send
     * is posted instead of run inline.
     */
    private void sendEventJson(final JSONObject eventJson) {
        delegate().postToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                sendEventJson_mustBeOnBackgroundThread(eventJson);
            }
        });
    }

    /**
     * Unlike sendEvent, nothing is posted: the event is built and handed to the delegate as a
     * string on the calling thread. That lets the crash handler in CrashReporting store it before
     * exiting the process. init() reads the stored string back on the next construction. Any
     * Throwable is logged, so the caller is never interrupted.
     */
    public void saveEventLocallyForNextStartup(final String category, final String type, final String lbl, final Long value, final JSONObject extras, final AnalyticsDimensionOverride... dimensionOverrides) {
        try {
            final JSONObject eventJson = newEventJson(category, type, lbl, value, extras, dimensionOverrides);
            final String eventAsString = eventJson.toString();
            delegate().saveEventForNextAppStartup(eventAsString);
        } catch (final Throwable ex) {
            delegate().logError(ex);
        }
    }

    //------------------------------------------------------
    // Network Activity
    //------------------------------------------------------

    private JSONObject createFullPayload(final JSONArray fullEventList) throws JSONException {
        // The payload is an object with the client token under "token" and the event array under
        // "events".
        final String clientSecurityToken = mDelegate.getClientToken();
        final JSONObject fullPayload = new JSONObject();
        fullPayload.put(JSON_KEY__TOKEN, clientSecurityToken);
        fullPayload.put(JSON_KEY__EVENTS, fullEventList);
        return fullPayload;
    }

    private void sendEventJson_mustBeOnBackgroundThread(final JSONObject eventJson) {

        // The returned array already holds earlier failures, so two queued failures plus this
        // event are posted as a three-element array with the new event last.
        final JSONArray fullEventList = mFailedEventQueue.checkOutFailedEventsQueue_mustBeOnBackgroundThread();

        try {

            // Append the new event after the previously failed events.
            fullEventList.put(eventJson);

            final JSONObject fullEventListPayload = createFullPayload(fullEventList);
            // The same array instance goes to the callbacks, so the queue is told about exactly
            // the events that were in this payload.
            sendFullEventListPayload_mustBeOnBackgroundThread(fullEventListPayload, fullEventList);

        } catch (final JSONException ex) {
            delegate().logError(ex);
        }
    }

    private void sendFullEventListPayload_mustBeOnBackgroundThread(final JSONObject fullEventListPayload, final JSONArray fullEventList) {

        final String jsonPayload = fullEventListPayload.toString();
        // Neither callback assumes which thread it runs on; both re-post to the background thread
        // before touching the queue.
        delegate().postEvent(jsonPayload, new Callback<Void>() {
            @Override
            public void onSuccess(final Void aVoid) {
                delegate().postToBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        // The queue handles the sent list before the delegate hears of success, so
                        // onEventSuccessfullyPosted runs after the queue update.
                        mFailedEventQueue.onEventSendSucceeded_mustBeOnBackgroundThread(fullEventList);
                        delegate().onEventSuccessfullyPosted();
                    }
                });
            }

            @Override
            public void onFailure(final Throwable ex) {
                delegate().postToBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate().logError(ex);
                        // The whole sent list, including the newest event, is handed back to the
                        // queue together with the error, and only then is the delegate notified.
                        mFailedEventQueue.onEventSendFailed_mustBeOnBackgroundThread(fullEventList, ex);
                        delegate().onEventPostFailed(ex);
                    }
                });
            }

        });
    }

    //------------------------------------------------------
    // Utils
    //------------------------------------------------------

    private static boolean isEventValueValid(final Object eventValue) {
        // Null is invalid, and a String must be non-empty; any other non-null object counts as
        // valid, so 0L or Boolean.FALSE are still written while "" is skipped.
        if (eventValue != null) {
            if (eventValue instanceof String) {
                final String stringEventValue = (String) eventValue;
                return StringUtils.isNotEmpty(stringEventValue);
            } else {
                return true;
            }
        }
        return false;
    }

    private void addDimensionsToJsonFromDelegate(final JSONObject eventJson, final String eventCategory, final String eventType) throws JSONException {
        // Asks the delegate once per AnalyticsDimension constant, passing category and type so
        // values can vary per event; an invalid result leaves that key absent.
        for (final AnalyticsDimension adHocDatum : AnalyticsDimension.values()) {
            final Object dataValue = delegate().getDimensionValue(adHocDatum, eventCategory, eventType);
            if (isEventValueValid(dataValue)) {
                eventJson.put(adHocDatum.jsonKey(), dataValue);
            }
        }
    }

    private void addDimensionsFromOverrides(final JSONObject eventJson, final AnalyticsDimensionOverride[] dimensionOverrides) throws JSONException {
        // A null array, null entries and invalid values are all skipped. An override whose value
        // is null or "" therefore cannot remove a dimension the delegate already set; the
        // delegate's value stays.
        if (dimensionOverrides != null) {
            for (final AnalyticsDimensionOverride dimensionOverride : dimensionOverrides) {
                if (dimensionOverride != null) {
                    final Object eventValue = dimensionOverride.value;
                    if (isEventValueValid(eventValue)) {
                        eventJson.put(dimensionOverride.dimension.jsonKey(), eventValue);
                    }
                }
            }
        }
    }

    //------------------------------------------------------
    // Failed Event Queue
    //------------------------------------------------------

    AnalyticsFailedEventQueue failedEventQueue() {
        return mFailedEventQueue;
    }

    public void clearFailedEventQueue() {
        // Runs directly on the caller's thread, unlike the other queue operations, which are only
        // called from background tasks.
        failedEventQueue().clear();
    }
}
