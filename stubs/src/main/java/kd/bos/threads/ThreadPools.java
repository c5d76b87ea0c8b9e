// Stand-in for the host platform's thread pools: fixed pools of java.util.concurrent; the host can wait for their tasks.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    private static final List<Future<?>> PENDING = new CopyOnWriteArrayList<>();

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        return task -> {
            Future<?> future = executor.submit(task);
            PENDING.add(future);
            return future;
        };
    }

    /** Waits until every task submitted so far has ended (at most the given seconds in all). */
    public static void awaitAll(long seconds) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        for (Future<?> future : PENDING) {
            try {
                future.get(Math.max(0L, end - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (ExecutionException e) {
                // the task's own failure is its business; it is reported where it ran
            } catch (TimeoutException e) {
                throw new IllegalStateException("background tasks still running after " + seconds + " s", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            PENDING.remove(future);
        }
    }
}
