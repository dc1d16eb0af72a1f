/*
 * Serves event data to the app through one shared instance that combines a local database cache,
 * accessed through ORMLite, with HTTP calls to the server, made through OkHttp. Reads come from
 * the local table unless a flag asks for the server or the table is empty. A server read empties
 * the table, carries each changed event's stored JSON snapshot forward, sorts the list and inserts
 * it again. Create, update and cancel go to the server and make the next read skip the cache,
 * while cancels and responses also delete or upsert the local row. Database work runs on
 * AsyncTask's executor, server replies arrive on OkHttp threads, and results go back to callers on
 * the main thread through a main-looper Handler.
 */
package com.mivelin.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.Event;
import com.mivelin.model.EventMarker;
import com.mivelin.model.User;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Its two flags decide, on each getEvents call, whether the cache is read or the server is asked.
 */
public class NetworkRepo {
    /**
     * The repo and both nested sources use this to move results from database and OkHttp worker
     * threads back to the UI thread; it is created with the main looper when the class first
     * loads.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalSource localSource;
    private RemoteSource remoteSource;

    /**
     * One-shot request to skip the cache on the next getEvents call. createEvent, updateEvent,
     * cancelEvent and the setter turn it on, and that read turns it off as soon as it starts.
     */
    private boolean loadFromServerNextTime;
    /**
     * While true, every getEvents call goes to the server and loadFromServerNextTime is neither
     * read nor cleared.
     */
    private boolean alwaysLoadFromServer;

    /**
     * The JVM initialises the holder class only on the first call, so the instance is built lazily
     * and exactly once, even with concurrent callers.
     */
    public static NetworkRepo getInstance() {
        return EventsRepoHolder.instance;
    }


    private NetworkRepo() {
        remoteSource = new RemoteSource();
        localSource = new LocalSource();
    }

    /**
     * Get local events.
     * If there are no local events, get events from server
     *
     * @param callback Callback: onSuccess return list of events; onError return error message
     */
    public void getEvents(final EventCallback<List<Event>> callback) {
        // Priority order: the persistent flag wins, then the one-shot flag, then the cache.
        // Example: with alwaysLoadFromServer false and loadFromServerNextTime true, this call goes
        // to the server and the following call reads locally again.
        if (alwaysLoadFromServer) {
            getEventsFromServer(callback);
        } else if (loadFromServerNextTime) {
            // Cleared before the request is made, so the skip is used up even if the server call
            // then fails.
            loadFromServerNextTime = false;
            getEventsFromServer(callback);
        } else {
            getEventsFromLocal(callback);
        }
    }

    /**
     * Get events from remote source,
     * if succeed, save to local DB
     *
     * @param callback Callback: onSuccess return list of events; onError return error message
     */
    private void getEventsFromServer(final EventCallback<List<Event>> callback) {
        // Chain: fetch from the server, read and delete every local row, merge the snapshots,
        // sort, insert again, then report. The caller's onSuccess is posted once the merge is
        // done; the insert is queued, not awaited.
        remoteSource.getEvents(new EventCallback<List<Event>>() {
            @Override
            public void onSuccess(final List<Event> remoteEvents) {
                // Maps an eventId to the earlier JSON that the remote event with that id should
                // carry in oldEventJson.
                final Map<String, String> eventIdOldJsonMap = new HashMap<>();

                // This lambda runs on the AsyncTask worker thread and receives the rows read just
                // before deletion, so the old local state is still available here; the delete runs
                // only after the lambda returns.
                localSource.removeAllEvents(invalidEvents -> {
                    // fetch existing oldEventJson
                    for (Event invalidEvent : invalidEvents) {
                        for (Event remoteEvent : remoteEvents) {
                            // Example: a local row with eventId 7, lastUpdate A and no
                            // oldEventJson, and a remote row 7 with lastUpdate B. outOfDate is
                            // true, so Gson serialises the local row and that JSON becomes the
                            // snapshot. Equal lastUpdate values with no stored snapshot carry
                            // nothing forward.
                            boolean hasSameEvent = invalidEvent.eventId.equals(remoteEvent.eventId);
                            boolean outOfDate = !invalidEvent.lastUpdate.equals(remoteEvent.lastUpdate);
                            boolean hasOldJson = invalidEvent.oldEventJson != null;

                            if (hasSameEvent && (outOfDate || hasOldJson)) {
                                // A snapshot already stored is kept even when lastUpdate now
                                // matches, so the earliest snapshot survives repeated server
                                // changes and is not replaced by an intermediate version.
                                if (hasOldJson) { // keep the existing old json
                                    eventIdOldJsonMap.put(invalidEvent.eventId, invalidEvent.oldEventJson);
                                } else { // use invalidEvent as old json
                                    eventIdOldJsonMap.put(invalidEvent.eventId, new Gson().toJson(invalidEvent));
                                }
                            }
                        }
                    }

                    // put old json of all MATCHED events into remote events
                    for (Event remoteEvent : remoteEvents) {
                        // Remote events without a matching local snapshot are left unchanged. The
                        // list is then sorted by Event's own ordering, queued for insertion and
                        // posted to the caller. AsyncTask.execute uses a serial executor, so the
                        // insert task starts only after this task's delete has finished.
                        String oldJson = eventIdOldJsonMap.get(remoteEvent.eventId);
                        if (oldJson != null) {
                            remoteEvent.oldEventJson = oldJson;
                        }
                    }


                    // sort remote events
                    Collections.sort(remoteEvents);

                    // put new events into local DB
                    localSource.addAllEvents(remoteEvents);

                    // return events on main thread
                    mainHandler.post(() -> callback.onSuccess(remoteEvents));
                });
            }

            @Override
            public void onError(String msg) {
                // A remote failure never reaches removeAllEvents, so the local rows stay as they
                // were.
                mainHandler.post(() -> callback.onError(msg));
            }
        });
    }

    /**
     * Get local events, if none,
     * get events from server
     *
     * @param callback Callback: onSuccess return list of events; onError return error message
     */
    private void getEventsFromLocal(final EventCallback<List<Event>> callback) {
        localSource.getEvents(new EventCallback<List<Event>>() {
            @Override
            public void onSuccess(List<Event> localEvents) {
                // With no callback given, this returns silently and also skips the server
                // fallback.
                if (callback == null) return;
                // A null or empty local result falls back to the server, so an empty table gets
                // filled on first use. A local hit is delivered directly because LocalSource has
                // already posted it to the main thread.
                if (localEvents != null && localEvents.size() > 0) {
                    callback.onSuccess(localEvents);
                } else {
                    getEventsFromServer(callback);
                }
            }

            @Override
            public void onError(String errorMsg) {
                mainHandler.post(() -> callback.onError(errorMsg));
            }
        });
    }

    /**
     * Get event detail from local DB
     * @param eventId event id
     * @param callback Callback: onSuccess return the event; onError return error message
     */
    public void getEvent(final String eventId, final EventCallback<Event> callback) {
        // Reads the cache only, with no server fallback. If no row has this eventId, the callback
        // is never called.
        localSource.getEvent(eventId, callback);
    }

    /**
     * Create a new event,
     * callback will return eventId, if success
     *
     * @param event    new event
     * @param callback Callback: onSuccess return created event id; onError return error message
     */
    public void createEvent(final Event event, final EventCallback<String> callback) {
        // The event is not written locally here; the server assigns the id that the callback
        // returns.
        remoteSource.createEvent(event, callback);
        // Set right after the request is queued, not when it succeeds, so the next getEvents call
        // reloads from the server whatever the outcome.
        loadFromServerNextTime = true;
    }


    /**
     * Get event users from server
     *
     * @param eventId  event id
     * @param callback Callback: onSuccess return users; onError return error message
     */
    public void getEventUsers(final String eventId, EventCallback<List<User>> callback) {
        // Passed straight through; the user list is not cached.
        remoteSource.getEventUsers(eventId, callback);

    }

    /**
     * Update event on server
     * @param event event info
     * @param callback Callback: onSuccess return updated event id; onError return error message
     */
    public void updateEvent(final Event event, final EventCallback<String> callback) {
        remoteSource.updateEvent(event, callback);
        // As in createEvent, the local row is not touched here; the next read replaces the whole
        // cache from the server.
        loadFromServerNextTime = true;
    }

    /**
     * Cancel an event
     *
     * @param event    event info
     * @param callback Callback: onSuccess return result; onError return error message
     */
    public void cancelEvent(final Event event, final EventCallback<String> callback) {
        remoteSource.cancelEvent(event.eventId, new EventCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The local row is deleted only after the server succeeds. The caller's onSuccess
                // then runs on the main thread through removeEvent's post and carries the server's
                // response body, not the removed event.
                localSource.removeEvent(event, s -> callback.onSuccess(result));
            }

            @Override
            public void onError(String msg) {
                mainHandler.post(() -> callback.onError(msg));
            }
        });
        // Set as soon as the request is queued, even if the cancel later fails.
        loadFromServerNextTime = true;
    }

    /**
     * Invite Friends to event
     *
     * @param userIds  ids of friends
     * @param eventId  event id
     * @param callback Callback: onSuccess return result; onError return error message
     */
    public void inviteFriends(Set<String> userIds, String eventId, EventCallback<String> callback) {
        // Passed straight through; the cached event is not changed.
        remoteSource.inviteFriends(userIds, eventId, callback);
    }

    /**
     * Kick hiker from event
     *
     * @param userId   user id of hiker
     * @param eventId  event id
     * @param callback Callback: onSuccess return result; onError return error message
     */
    public void kickFriend(String userId, String eventId, EventCallback<String> callback) {
        // Passed straight through; the cached event and the user list are not changed.
        remoteSource.kickFriend(userId, eventId, callback);
    }

    /**
     * Sends the user's response, then mirrors it in the cache: DECLINED or QUITED deletes the
     * event row, and any other type upserts the given event object as passed. The caller hears of
     * success only after that local write has finished.
     */
    public void responseToEvent(ResponseToEventType type, final Event event, final EventCallback<String> callback) {
        remoteSource.responseToEvent(type, event, new EventCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (type == ResponseToEventType.DECLINED || type == ResponseToEventType.QUITED) {
                    localSource.removeEvent(event, s -> callback.onSuccess(result));
                } else {
                    localSource.updateEvent(event, event1 -> callback.onSuccess(result));
                }
            }

            @Override
            public void onError(String msg) {
                mainHandler.post(() -> callback.onError(msg));
            }
        });
    }

    /**
     * Get event marker
     * @param eventId event id
     * @param callback Callback: onSuccess return event markers; onError return error message
     */
    public void getEventMarkers(String eventId, EventCallback<List<EventMarker>> callback) {
        // Markers are fetched from the server on every call and are not cached.
        remoteSource.getEventMarkers(eventId, callback);
    }

    /**
     * true makes the next getEvents call go to the server once; false cancels a pending skip.
     */
    public void setLoadFromServerNextTime(boolean loadFromServerNextTime) {
        this.loadFromServerNextTime = loadFromServerNextTime;
    }

    /**
     * Unlike the one-shot flag, this stays in force until it is set back to false.
     */
    public void setAlwaysLoadFromServer(boolean alwaysLoadFromServer) {
        this.alwaysLoadFromServer = alwaysLoadFromServer;
    }

    /**
     * Lets other code reach the cache or the server directly, without the flag logic in getEvents.
     */
    public LocalSource getLocalSource() {
        return localSource;
    }

    public RemoteSource getRemoteSource() {
        return remoteSource;
    }

    /**
     * Holder idiom: the instance is created when this nested class is first initialised.
     */
    private static class EventsRepoHolder {
        private static NetworkRepo instance = new NetworkRepo();
    }


    /**
     * Local source that interacts with local event DB
     */
    public static class LocalSource {
        /**
         * Every LocalSource method runs its DAO work through AsyncTask.execute, whose serial
         * executor runs the queued tasks one after another in the order they were submitted.
         */
        public void getEvents(EventCallback<List<Event>> callback) {
            AsyncTask.execute(() -> {
                RuntimeExceptionDao<Event, Integer> eventDao = App.me.databaseManager.getEventRuntimeDao();
                try {
                    // false sorts descending on the lastUpdate column. An empty table gives an
                    // empty list, which NetworkRepo treats as a cache miss.
                    List<Event> events = eventDao.queryBuilder().orderBy("lastUpdate", false).query();
                    // return events
                    mainHandler.post(() -> callback.onSuccess(events));
                } catch (SQLException e) {
                    // On SQLException the stack trace is printed and the callback receives neither
                    // onSuccess nor onError.
                    e.printStackTrace();
                }
            });
        }

        public void getEvent(String eventId, EventCallback<Event> callback) {
            AsyncTask.execute(() -> {
                RuntimeExceptionDao<Event, Integer> eventDao = App.me.databaseManager.getEventRuntimeDao();
                try {
                    List<Event> eventList = eventDao.queryBuilder().where()
                            .eq("eventId", eventId).query();
                    // When no row matches, this returns without calling the callback; when several
                    // rows share the eventId, only the first is delivered.
                    if (eventList == null || eventList.size() <= 0) {
                        return;
                    }
                    // return event result
                    mainHandler.post(() -> callback.onSuccess(eventList.get(0)));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            });
        }

        /**
         * Unlike the other methods here, the callback runs on the worker thread, not the main
         * thread, and before the rows are deleted. Callers make their own move to the main thread,
         * as getEventsFromServer does.
         */
        public void removeAllEvents(LocalDbCallback<List<Event>> callback) {
            AsyncTask.execute(() -> {
                RuntimeExceptionDao<Event, Integer> eventDao = App.me.databaseManager.getEventRuntimeDao();
                List<Event> events = eventDao.queryForAll();
                callback.onFinished(events);
                // Deletes exactly the list read above, after the callback has returned.
                eventDao.delete(events);
            });
        }

        /**
         * Has no callback, so callers cannot tell when the rows are stored. Each event is inserted
         * with its own create call.
         */
        public void addAllEvents(List<Event> events) {
            AsyncTask.execute(() -> {
                RuntimeExceptionDao<Event, Integer> eventDao = App.me.databaseManager.getEventRuntimeDao();
                for (Event event : events) {
                    eventDao.create(event);
                }
            });
        }

        /**
         * Inserts the given event and reports its eventId on the main thread;
         * NetworkRepo.createEvent uses the server instead of this.
         */
        public void createEvent(Event event, EventCallback<String> callback) {
            AsyncTask.execute(() -> {
                RuntimeExceptionDao<Event, Integer> eventDao = App.me.databaseManager.getEventRuntimeDao();
                eventDao.create(event);
                // return created event id
                mainHandler.post(() -> callback.onSuccess(event.eventId));
            });
        }

        /**
         * Deletes the passed object and posts completion to the main thread.
         */
        public void removeEvent(Event event, LocalDbCallback<Event> callback) {
            AsyncTask.execute(() -> {
                RuntimeExceptionDao<Event, Integer> eventDao = App.me.databaseManager.getEventRuntimeDao();
                eventDao.delete(event);
                mainHandler.post(() -> callback.onFinished(event));
            });
        }

        public void updateEvent(Event event, LocalDbCallback<Event> callback) {
            AsyncTask.execute(() -> {
                RuntimeExceptionDao<Event, Integer> eventDao = App.me.databaseManager.getEventRuntimeDao();
                // createOrUpdate inserts the row if it is absent and overwrites it otherwise, so
                // responding to an event that is not cached adds it.
                eventDao.createOrUpdate(event);
                mainHandler.post(() -> {
                    // Unlike the other LocalSource methods, this one accepts a null callback.
                    if (callback != null) callback.onFinished(event);
                });
            });
        }

        /**
         * Completion hook that carries the rows or the event acted on; which thread it runs on
         * depends on the method, as removeAllEvents shows.
         */
        public interface LocalDbCallback<T> {
            void onFinished(T result);
        }
    }

    /**
     * Each method builds either a GET with query parameters or a form POST on
     * ServerLink.SERVER_PREFIX, always including t, a, m and the session id. It enqueues the
     * request on the shared client and posts the outcome to the main thread, because OkHttp runs
     * its callbacks on its own worker threads.
     */
    public static class RemoteSource {
        /**
         * Get events
         */

        public void getEvents(final EventCallback<List<Event>> callback) {
            // The session id and user id are read from UserManager.getUser() when the request is
            // built.
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "getEvents")
                    .addQueryParameter("a", "r")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("sid", UserManager.getUser().sessionId)
                    .addQueryParameter("uid", UserManager.getUser().userId)
                    .build();

            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            // enqueue returns at once; exactly one of onFailure or onResponse runs later on an
            // OkHttp thread.
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A reply outside the 2xx range reports its HTTP reason phrase; a 2xx body is
                    // parsed by Event.getEvents.
                    if (response.isSuccessful()) {
                        try {
                            // string() reads the whole body and closes it, so this path needs no
                            // separate close.
                            final List<Event> eventsList = Event.getEvents(response.body().string());
                            // return events in body
                            mainHandler.post(() -> callback.onSuccess(eventsList));
                        } catch (IOException e) {
                            // An IOException while the body is read is reported with the status
                            // message, not the exception text.
                            mainHandler.post(() -> callback.onError(response.message()));
                        }
                    } else {
                        // Closing releases the connection; message() still works afterwards
                        // because it comes from the status line, not the body.
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });
        }

        /**
         * Sends the new event's fields as a form POST; on 2xx the reply is expected to be a JSON
         * object with an id key.
         */
        public void createEvent(Event event, final EventCallback<String> callback) {
            FormBody reqBody = new FormBody.Builder()
                    .add("t", "createEvent")
                    .add("a", "w")
                    .add("m", "o")
                    .add("sid", UserManager.getUser().sessionId)
                    .add("rid", event.routeId)

                    .add("title", event.title)
                    .add("eventTime", event.eventTime)
                    .add("meetAt", event.meetAt)

                    .add("maxHikers", event.maxHikers)
                    .add("note", event.notes)
                    .add("privacy", event.privacy)
                    .add("status", event.status)
                    .add("dismissAt", event.dismissAt)
                    .build();

            Request request = new Request.Builder()
                    .url(ServerLink.SERVER_PREFIX)
                    .post(reqBody)
                    .build();
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // return error message
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        Gson gson = new Gson();
                        // Gson parses an untyped JSON number as a Double, so {"id": 42} gives the
                        // string 42.0, while {"id": "42"} gives 42.
                        Map<String, Object> map = gson.fromJson(response.body().string(), Map.class);
                        final String eventId = map.get("id").toString();
                        // return created event id
                        mainHandler.post(() -> callback.onSuccess(eventId));
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });

        }

        public void getEventUsers(String eventId, final EventCallback<List<User>> callback) {
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "getEventUsers")
                    .addQueryParameter("a", "r")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("sid", UserManager.getUser().sessionId)
                    .addQueryParameter("eid", eventId)
                    .build();

            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The body is handed to Event.getEventUsers for parsing; the list is not
                        // stored.
                        List<User> userList = Event.getEventUsers(response.body().string());
                        // return user list
                        mainHandler.post(() -> callback.onSuccess(userList));
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });
        }

        public void updateEvent(Event event, final EventCallback<String> callback) {
            // Same fields as createEvent, plus eid carrying event.eventId.
            FormBody reqBody = new FormBody.Builder()
                    .add("t", "createEvent")
                    .add("a", "w")
                    .add("m", "o")
                    .add("sid", UserManager.getUser().sessionId)
                    .add("rid", event.routeId)

                    .add("title", event.title)
                    .add("eventTime", event.eventTime)
                    .add("meetAt", event.meetAt)
                    .add("dismissAt", event.dismissAt)

                    .add("maxHikers", event.maxHikers)
                    .add("note", event.notes)
                    .add("privacy", event.privacy)
                    .add("status", event.status)
                    .add("eid", event.eventId)
                    .build();

            Request request = new Request.Builder()
                    .url(ServerLink.SERVER_PREFIX)
                    .post(reqBody)
                    .build();
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // return error message
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        Gson gson = new Gson();
                        Map<String, Object> map = gson.fromJson(response.body().string(), Map.class);
                        // The same Double conversion as in createEvent applies to a numeric id.
                        final String updatedEventId = map.get("id").toString();
                        mainHandler.post(() -> callback.onSuccess(updatedEventId));
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });
        }

        public void cancelEvent(String eid, final EventCallback<String> callback) {
            FormBody reqBody = new FormBody.Builder()
                    .add("t", "cancelEvent")
                    .add("a", "w")
                    .add("m", "o")
                    .add("sid", UserManager.getUser().sessionId)
                    .add("eid", eid)
                    .build();

            Request request = new Request.Builder()
                    .url(ServerLink.SERVER_PREFIX)
                    .post(reqBody)
                    .build();
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // return error message
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The raw body is passed on as the result without parsing.
                        final String result = response.body().string();
                        mainHandler.post(() -> callback.onSuccess(result));
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });
        }

        public void inviteFriends(Set<String> userId, String eventId, final EventCallback<String> callback) {
            // uids joins the set with commas in its iteration order, so {u1, u2} becomes u1,u2; an
            // empty set sends an empty value.
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "inviteUserToEvent")
                    .addQueryParameter("a", "w")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("sid", UserManager.getUser().sessionId)
                    .addQueryParameter("eid", eventId)
                    .addQueryParameter("uids", StringUtils.join(userId, ","))
                    .build();

            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String result = response.body().string();
                        mainHandler.post(() -> callback.onSuccess(result));
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });
        }

        /**
         * Here uid is the user being removed, not the current user as in getEvents.
         */
        public void kickFriend(String userId, String eventId, final EventCallback<String> callback) {
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "kickUserFromEvent")
                    .addQueryParameter("a", "w")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("sid", UserManager.getUser().sessionId)
                    .addQueryParameter("eid", eventId)
                    .addQueryParameter("uid", userId)
                    .build();

            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String msg = response.body().string();
                        mainHandler.post(() -> callback.onSuccess(msg));
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });
        }

        public void responseToEvent(ResponseToEventType type, Event event, final EventCallback<String> callback) {
            // Maps the response type to the code sent as the response parameter: INVITED 0,
            // ACCEPTED 1, DECLINED 2, QUITED 3. The starting value 0 also covers a null type.
            String temp = "0";
            if (type == ResponseToEventType.INVITED) {
                temp = "0";
            } else if (type == ResponseToEventType.ACCEPTED) {
                temp = "1";
            } else if (type == ResponseToEventType.DECLINED) {
                temp = "2";
            } else if (type == ResponseToEventType.QUITED) {
                temp = "3";
            }

            // Like inviteFriends and kickFriend, this write is sent as a GET, and it carries both
            // the session id and the current user id.
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "responseToEvent")
                    .addQueryParameter("a", "w")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("sid", UserManager.getUser().sessionId)
                    .addQueryParameter("uid", UserManager.getUser().userId)
                    .addQueryParameter("eid", event.eventId)
                    .addQueryParameter("response", temp)
                    .build();

            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String result = response.body().string();
                        mainHandler.post(() -> callback.onSuccess(result));
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });

        }

        public void getEventMarkers(String eventId, final EventCallback<List<EventMarker>> callback) {
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "getEventMarkers")
                    .addQueryParameter("a", "r")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("appVersion", "3.0.1")
                    .addQueryParameter("eid", eventId)
                    .addQueryParameter("sid", UserManager.getUser().sessionId)
                    .build();

            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            // The parsed markers go straight to the caller; nothing is written to the local
            // database.
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        List<EventMarker> eventMarkers = Event.getEventMarkers(response.body().string());
                        mainHandler.post(() -> callback.onSuccess(eventMarkers));
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });
        }
    }

    /**
     * RemoteSource.responseToEvent maps each constant to its code explicitly, so reordering these
     * does not change the codes sent; NetworkRepo.responseToEvent treats DECLINED and QUITED as
     * leaving the event.
     */
    public enum ResponseToEventType {
        INVITED, ACCEPTED, DECLINED, QUITED
    }

    /**
     * Get response from async call
     */
    public interface EventCallback<T> {
        /**
         * When called by this class, it is called on the main thread.
         */
        void onSuccess(final T result);

        /**
         * errorMsg is an exception message or an HTTP reason phrase; an exception message can be
         * null.
         */
        void onError(String errorMsg);
    }

}
