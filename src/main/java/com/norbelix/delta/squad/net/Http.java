/*
 * Thread helpers: io hands work to a shared cached pool and main posts to the UI looper. call
 * chains the two, so a task runs in the background and exactly one of ok or err then runs on the
 * main thread.
 */
package com.norbelix.delta.squad.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** 线程切换：io() 在后台执行，main() 回到主线程，call() 后台执行任务后在主线程回调结果或错误信息。 */
public final class Http {
    private static final ExecutorService IO = Executors.newCachedThreadPool();

    private Http() {
    }

    /** A background task; run may throw anything, and its message reaches the error callback. */
    public interface Task<T> {
        T run() throws Exception;
    }

    public static void io(Runnable r) {
        IO.execute(r);
    }

    public static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static <T> void call(Task<T> task, Consumer<T> ok, Consumer<String> err) {
        io(() -> {
            try {
                T result = task.run();
                main(() -> ok.accept(result));
            } catch (Exception e) {
                // Some exceptions carry no message; toString then gives at least the class name,
                // so err never receives null.
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                main(() -> err.accept(msg));
            }
        });
    }
}
