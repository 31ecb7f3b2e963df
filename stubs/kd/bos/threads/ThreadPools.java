// Stand-in for the ERP platform host: its thread pools; the task runs on a pool thread, waited for so that the next request sees its work.
package kd.bos.threads;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "imc-pool");
        thread.setDaemon(true);
        return thread;
    });

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        try {
            POOL.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(name + ": " + e.getCause().getMessage(), e.getCause());
        }
    }
}
