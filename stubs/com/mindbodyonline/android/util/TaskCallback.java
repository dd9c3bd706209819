// Stand-in for the app library's callback type (not available here).
package com.mindbodyonline.android.util;

public interface TaskCallback<T> {
    void onTaskComplete(T result);
}
