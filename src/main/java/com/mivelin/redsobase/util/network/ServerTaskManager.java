package com.mivelin.redsobase.util.network;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.mivelin.model.server.ServerTask;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP requests off the main thread and reports to a ServerTaskListener on the main thread:
 * onStart first, then one Message with the RESPONSE/CODE bundle of InlineHttpRequestManager. Each
 * task stays alive until its listener has handled the result, or until killAll.
 */
public class ServerTaskManager {
    /**
     * Task types: TYPE_POST sends the parameters as a form body, TYPE_GET in the query string.
     */
    public static final int TYPE_POST = 1, TYPE_GET = 2;

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static int lastTaskId = 0;

    private final HashMap<Integer, ServerTask> tasks = new HashMap<>();

    private interface Request {
        Bundle perform();
    }

    public void startTask(String url, HashMap<String, String> params, ServerTaskListener listener) {
        startTask(url, params, new HashMap<String, String>(), listener);
    }

    public void startTask(String url, HashMap<String, String> params, HashMap<String, String> headers, ServerTaskListener listener) {
        startTask(url, params, headers, listener, TYPE_POST);
    }

    /**
     * headers are sent as HTTP request headers. type is TYPE_POST or TYPE_GET. Both maps are
     * copied, so the caller may reuse them at once.
     */
    public void startTask(String url, HashMap<String, String> params, HashMap<String, String> headers, ServerTaskListener listener, int type) {
        ServerTask task = new ServerTask();
        task.serverLink = url;
        task.params = new HashMap<>(params);
        task.headerParams = new HashMap<>(headers);
        task.type = type;
        run(task, listener, () -> {
            InlineHttpRequestManager request = new InlineHttpRequestManager();
            request.shouldSetParamsInBodyUsingWww = true;
            request.headers = task.headerParams;
            return request.performRequest(task.serverLink, task.params, task.type == TYPE_GET ? "GET" : "POST");
        });
    }

    /**
     * Uploads params and the photo as one multipart POST.
     */
    public void startUploadPhotoTask(String url, HashMap<String, String> params, Uri photo, ServerTaskListener listener) {
        ServerTask task = new ServerTask();
        task.serverLink = url;
        task.params = new HashMap<>(params);
        run(task, listener, () -> new InlineHttpRequestManager().performUploadRequest(task.serverLink, task.params, photo));
    }

    public boolean isTaskAlive(int taskId) {
        synchronized (tasks) {
            return tasks.containsKey(taskId);
        }
    }

    /**
     * Drops every running task: their results are never delivered.
     */
    public void killAll() {
        synchronized (tasks) {
            tasks.clear();
        }
    }

    private void run(ServerTask task, ServerTaskListener listener, Request request) {
        final int taskId;
        synchronized (ServerTaskManager.class) {
            taskId = ++lastTaskId;
        }
        synchronized (tasks) {
            tasks.put(taskId, task);
        }
        listener.manager = this;
        listener.taskId = taskId;
        listener.post(listener::onStart);
        executor.execute(() -> {
            Bundle result = request.perform();
            if (!isTaskAlive(taskId)) {
                return;
            }
            Message msg = listener.obtainMessage();
            msg.setData(result);
            listener.sendMessage(msg);
            // Queued behind the result, so the task is still alive while the listener handles it.
            listener.post(() -> {
                synchronized (tasks) {
                    tasks.remove(taskId);
                }
            });
        });
    }
}
