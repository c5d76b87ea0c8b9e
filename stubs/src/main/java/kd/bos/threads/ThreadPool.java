// Stand-in for the host platform's thread pool: runs tasks in the background.
package kd.bos.threads;

import java.util.concurrent.Future;

public interface ThreadPool {
    Future<?> submit(Runnable task);
}
