/*
 * Hands out one fair ReentrantReadWriteLock per string key, kept in a static map for the life of
 * the process. The callers here use congress codes as keys, so installers reading a database and
 * tasks replacing it exclude each other.
 */
package app.congress2;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockRegistry {
    private static final Callable<ReentrantReadWriteLock> lockFactory = new Callable<ReentrantReadWriteLock>() {
        @Override
        public ReentrantReadWriteLock call() {
            return new ReentrantReadWriteLock(true);
        }
    };
    private static final ConcurrentMap<String, Future<ReentrantReadWriteLock>> lockMap = new ConcurrentHashMap<>();

    // one shared lock per key, created only once even under concurrent access
    public static ReentrantReadWriteLock getLock(String key) {
        // This fresh lock is returned only if obtaining the shared one fails. It is not stored, so
        // it excludes no one.
        ReentrantReadWriteLock value = new ReentrantReadWriteLock(true);
        try {
            Future<ReentrantReadWriteLock> f = lockMap.get(key);
            if (f == null) {
                FutureTask<ReentrantReadWriteLock> t = new FutureTask<>(lockFactory);
                // putIfAbsent picks a single winner that runs the factory. Other callers take the
                // winner's future, and get() waits until that run completes.
                f = lockMap.putIfAbsent(key, t);
                if (f == null) {
                    f = t;
                    t.run();
                }
            }
            return f.get();
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }
}
