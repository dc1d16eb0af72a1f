/*
 * Gives screens one entry point for friend and user data. Each public method forwards to a private
 * RemoteSource, which sends an OkHttp request to ServerLink.SERVER_PREFIX. Only the friend list is
 * also kept, through LocalSource in App.me. Network callbacks arrive on OkHttp worker threads and
 * are posted to the main looper through the shared mainHandler, so onSuccess and onError may touch
 * views. getFriends answers from the cached list when it has entries and goes to the network only
 * when the list is empty, or once after setLoadFromServerNextTime(true). A server result
 * overwrites the cache before the caller is told.
 */
package com.mivelin.activity.friends;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.User;
import com.mivelin.network.WebServiceManager;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class UserRepo {
    private final RemoteSource remoteSource;
    private final LocalSource localSource;

    /**
     * Private so that the only instance is the one UserRepoHolder builds; both sources are created
     * once and live as long as that instance.
     */
    private UserRepo() {
        remoteSource = new RemoteSource();
        localSource = new LocalSource();
    }

    /**
     * Holder idiom: the first call initializes UserRepoHolder and so builds the repository, and
     * every later call returns that same object.
     */
    public static UserRepo getInstance() {
        return UserRepoHolder.instance;
    }

    /**
     * Static and bound to the main looper so that results from OkHttp worker threads reach the UI
     * thread; every RemoteSource request shares it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Result channel for every repository call; for network calls, both methods run on the main
     * thread.
     */
    public interface UserCallback<T> {
        void onSuccess(T result);

        void onError(String error);
    }

    /**
     * One-shot flag: when true, the next getFriends call skips the cache and resets the flag to
     * false, so one refresh is forced and caching resumes afterwards.
     */
    private boolean loadFromServerNextTime;

    /**
     * Picks a source in this order: forced refresh, then a non-empty cached list, then the server.
     * Example: the cache holds 3 users and the flag is false, so onSuccess runs at once, on the
     * calling thread, with those 3. If the flag is true, or the cache is null or empty, the list
     * arrives later from the server on the main thread.
     */
    public void getFriends(UserCallback<List<User>> callback) {
        if (loadFromServerNextTime) {
            // The flag is cleared before the request starts, so a failed fetch does not force
            // another server call next time.
            loadFromServerNextTime = false;
            getFriendsFromServer(callback);
        } else {
            List<User> friends = getFriendsFromLocal();
            // An empty cache is treated like a missing one, so a user with no friends triggers a
            // server request on every call.
            if (friends != null && friends.size() > 0) {
                callback.onSuccess(friends);
            } else {
                getFriendsFromServer(callback);
            }
        }
    }

    private void getFriendsFromServer(UserCallback<List<User>> callback) {
        remoteSource.getFriends(new UserCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                // Cache the fetched friend list locally
                localSource.updateFriends(users);
                // Runs after the cache update, so the caller and later getFriends calls see the
                // same list.
                callback.onSuccess(users);
            }

            @Override
            public void onError(String error) {
                // Errors leave the cached list as it was.
                callback.onError(error);
            }
        });
    }

    private List<User> getFriendsFromLocal() {
        return localSource.getFriends();
    }

    /**
     * Search results are never cached; each call is a fresh request.
     */
    public void getUsers(String keyword, final UserCallback<List<User>> callback) {
        remoteSource.getUsers(keyword, callback);
    }

    public void getUserProfile(String userId, UserCallback<User> callback) {
        remoteSource.getUserProfile(userId, callback);
    }

    public void getUserActivities(String userId, String pageSize, UserCallback<List<TrackingActivity>> callback) {
        remoteSource.getUserActivities(userId, pageSize, callback);
    }

    public void addFriend(String userId, UserCallback<String> callback) {
        remoteSource.addFriend(userId, callback);
    }

    public void acceptFriend(String userId, UserCallback<String> callback) {
        remoteSource.acceptFriend(userId, callback);
    }

    public void removeFriend(String userId, UserCallback<String> callback) {
        remoteSource.removeFriend(userId, callback);
    }

    public void updateTnc(UserCallback<String> callback) {
        remoteSource.updateTnc(callback);
    }


    /**
     * Builds and sends one request per call. Every method except updateTnc first checks
     * UserManager.isUserValid and returns without calling back when there is no valid user, so in
     * that case the callback never runs.
     */
    private static class RemoteSource {
        public RemoteSource() {
        }

        /**
         * POSTs the signed-in user's userId and sessionId as form fields and puts the routing
         * parameters in the query string.
         */
        public void getFriends(UserCallback<List<User>> callback) {
            if (!UserManager.isUserValid()) return;
            final User user = UserManager.getUser();
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "friends")
                    .addQueryParameter("a", "rr")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("appVersion", "3.0.1")
                    .build();
            FormBody requestBody = new FormBody.Builder()
                    .add("uid", user.userId)
                    .add("sid", user.sessionId)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            // enqueue returns at once; the methods below run on an OkHttp worker thread, which is
            // why each callback call is wrapped in mainHandler.post.
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.isSuccessful()) {
                        try {
                            // string() reads and closes the body and User.getUsers parses it. Any
                            // exception from reading or parsing becomes onError carrying the HTTP
                            // reason phrase from response.message().
                            List<User> data = User.getUsers(response.body().string());
                            mainHandler.post(() -> callback.onSuccess(data));
                        } catch (Exception e) {
                            mainHandler.post(() -> callback.onError(response.message()));
                        }
                    } else {
                        // A non-successful status only releases the connection, and no callback is
                        // delivered for it.
                        response.close();
                    }
                }
            });
        }

        /**
         * Unlike getFriends, this is a GET with sessionId and the search term in the query string.
         * HttpUrl encodes the keyword, so spaces or symbols in it need no escaping by the caller.
         */
        public void getUsers(String keyword, final UserCallback<List<User>> callback) {
            if (!UserManager.isUserValid()) {
                return;
            }
            final User user = UserManager.getUser();
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "searchUser")
                    .addQueryParameter("term", keyword)
                    .addQueryParameter("appVersion", "3.0.1")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("a", "r")
                    .addQueryParameter("sid", user.sessionId)
                    .build();
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.isSuccessful()) {
                        List<User> data = User.getSearchUsers(response.body().string());
                        mainHandler.post(() -> callback.onSuccess(data));
                    } else {
                        // The response is closed before message() is read; the reason phrase comes
                        // from the status line, not the body, so it is still available.
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });
        }

        /**
         * GET for one profile: userId in the query names the user to load, while sessionId comes
         * from the signed-in user.
         */
        public void getUserProfile(String userId, UserCallback<User> callback) {
            if (!UserManager.isUserValid()) {
                return;
            }
            final User user = UserManager.getUser();
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "getUserProfile")
                    .addQueryParameter("uid", userId)
                    .addQueryParameter("sid", user.sessionId)
                    .addQueryParameter("appVersion", "3.0.1")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("a", "r")
                    .build();
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.isSuccessful()) {
                        User data = User.getUserProfile(response.body().string());
                        mainHandler.post(() -> callback.onSuccess(data));
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });
        }

        /**
         * pageSize is sent unchanged as a query parameter, and the body is turned into activities
         * by User.getUserActivities.
         */
        public void getUserActivities(String userId, String pageSize, UserCallback<List<TrackingActivity>> callback) {
            if (!UserManager.isUserValid()) {
                return;
            }
            final User user = UserManager.getUser();
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "searchActivities")
                    .addQueryParameter("uid", userId)
                    .addQueryParameter("appVersion", "3.0.1")
                    .addQueryParameter("sid", user.sessionId)
                    .addQueryParameter("pageSize", pageSize)
                    .build();
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.isSuccessful()) {
                        List<TrackingActivity> data = User.getUserActivities(response.body().string());
                        mainHandler.post(() -> callback.onSuccess(data));
                    } else {
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });
        }

        /**
         * Sends a friend request; the signed-in user's ids and the target userId go in the form
         * body. On success, the raw body string is handed back unparsed.
         */
        public void addFriend(String userId, UserCallback<String> callback) {
            if (!UserManager.isUserValid()) {
                return;
            }
            final User user = UserManager.getUser();
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "friendRequest")
                    .addQueryParameter("a", "w")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("appVersion", "2.0")
                    .build();

            FormBody requestBody = new FormBody.Builder()
                    .add("uid", user.userId)
                    .add("sid", user.sessionId)
                    .add("friendId", userId)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String content = response.body().string();
                        mainHandler.post(() -> callback.onSuccess(content));
                    } else {
                        response.close();
                    }
                }
            });
        }

        /**
         * Unlike addFriend, this also posts mode and action in the body, and on success it updates
         * App.me before calling the caller's callback.
         */
        public void acceptFriend(String frdId, UserCallback<String> callback) {
            if (!UserManager.isUserValid()) {
                return;
            }
            final User user = UserManager.getUser();
            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "friendAccept")
                    .addQueryParameter("a", "w")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("appVersion", "2.0")
                    .build();
            FormBody requestBody = new FormBody.Builder()
                    .add("uid", user.userId)
                    .add("sid", user.sessionId)
                    .add("mode", "o")
                    .add("action", "w")
                    .add("friendId", frdId)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String content = response.body().string();
                        // Both steps run on the main thread in this order, so App.me.addFriend has
                        // already run when onSuccess is called.
                        mainHandler.post(() -> {
                            App.me.addFriend(frdId);
                            callback.onSuccess(content);
                        });
                    } else {
                        response.close();
                    }
                }
            });
        }

        /**
         * Mirrors acceptFriend with friendRemove and App.me.removeFriend in place of the accept
         * steps.
         */
        public void removeFriend(String frdId, UserCallback<String> callback) {
            if (!UserManager.isUserValid()) {
                return;
            }
            final User user = UserManager.getUser();

            HttpUrl url = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "friendRemove")
                    .addQueryParameter("appVersion", "2.0")
                    .addQueryParameter("m", "o")
                    .addQueryParameter("a", "w")
                    .build();

            FormBody requestBody = new FormBody.Builder()
                    .add("uid", user.userId)
                    .add("sid", user.sessionId)
                    .add("mode", "o")
                    .add("action", "w")
                    .add("friendId", frdId)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String content = response.body().string();
                        // App.me.removeFriend runs before onSuccess, so whatever it changes is in
                        // place when the caller reacts.
                        mainHandler.post(() -> {
                            App.me.removeFriend(frdId);
                            callback.onSuccess(content);
                        });
                    } else {
                        response.close();
                    }
                }
            });
        }

        /**
         * Records acceptance of terms. All parameters, including the routing ones, go in the form
         * body, and the URL is the bare SERVER_PREFIX. This method has no isUserValid guard, so
         * both ids are read straight from UserManager.getUser().
         */
        public void updateTnc(final UserCallback<String> callback) {
            FormBody requestBody = new FormBody.Builder()
                    .add("t", "tncAccept")
                    .add("a", "w")
                    .add("appVersion", "3.5.3.2024081511")
                    .add("sid", UserManager.getUser().sessionId)
                    .add("uid", UserManager.getUser().userId)
                    .build();
            Request request = new Request.Builder()
                    .url(ServerLink.SERVER_PREFIX)
                    .post(requestBody)
                    .build();

            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    mainHandler.post(() -> {
                        callback.onError(e.getMessage());
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response r) throws IOException {
                    if (r.isSuccessful()) {
                        String content = r.body().string();
                        mainHandler.post(() -> {
                            callback.onSuccess(content);
                        });
                    } else {
                        r.close();
                    }
                }
            });
        }
    }

    /**
     * Thin wrapper over App.me; the repository reads and replaces the friend list only through
     * these methods.
     */
    private static class LocalSource {
        public List<User> getFriends() {
            // Returns whatever App.me holds; getFriends checks the result for both null and empty.
            return App.me.friends;
        }

        public void updateFriends(List<User> friends) {
            App.me.setFriends(friends);
        }

        public void removeFriend(String frdId) {
            App.me.removeFriend(frdId);
        }
    }

    /**
     * The JVM initializes this class only when getInstance first touches it, so the repository is
     * built lazily and only once.
     */
    private static class UserRepoHolder {
        private static final UserRepo instance = new UserRepo();
    }

    /**
     * Call with true before getFriends to force one server fetch; getFriends clears the flag as
     * soon as it uses it, even if the request then fails.
     */
    public void setLoadFromServerNextTime(boolean loadFromServerNextTime) {
        this.loadFromServerNextTime = loadFromServerNextTime;
    }
}
