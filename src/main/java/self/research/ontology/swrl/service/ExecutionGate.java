package self.research.ontology.swrl.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bounds and fairly admits heavy ontology work.
 *
 * <p>A fixed pool of daemon workers runs the jobs; two bounded limits keep the service responsive:
 * <ul>
 *   <li>a global queue — the worker pool's own bounded hand-off queue ({@code ArrayBlockingQueue}):
 *       a submission to a full queue is rejected outright instead of queueing unbounded work;</li>
 *   <li>a per-owner cap — a job only enters the queue when its owner waits fewer than the waiting limit (at least one)
 *       and runs plus waits fewer than the active and waiting limits together; otherwise the request is
 *       refused immediately (one client cannot monopolize the workers).</li>
 * </ul>
 * Admission is check-then-enqueue within one synchronized block, so the check is atomic. Each job waits
 * a bounded time for a worker slot, then holds the caller up to its wall-clock timeout; on expiry the job
 * is cancelled and {@link TimeoutException} propagates.
 */
public class ExecutionGate {

    /** Why the gate refused a job — carried by {@link SwrlBusyException}. */
    public static final String QUEUE_FULL = "queue_full";
    public static final String OWNER_LIMIT = "owner_limit";
    public static final String WAIT_TIMEOUT = "wait_timeout";

    public record Stats(int workers, int queueCapacity, int active, int queued,
                        long refusedQueueFull, long refusedOwnerLimit, long refusedWaitTimeout,
                        long completed, long longestRunningMillis) {
        public long refused() {
            return refusedQueueFull + refusedOwnerLimit + refusedWaitTimeout;
        }
    }

    private final ThreadPoolExecutor pool;
    private final int workers;
    private final int queueCapacity;
    private final int perOwnerActive;
    private final int perOwnerWaiting;
    private final long maxWaitMillis;

    private final Object lock = new Object();
    private final Map<String, Integer> running = new HashMap<>();
    private final Map<String, Integer> waiting = new HashMap<>();
    private final Map<Long, Long> runningSince = new HashMap<>();
    private final AtomicLong taskIds = new AtomicLong();
    private final AtomicLong refusedQueueFull = new AtomicLong();
    private final AtomicLong refusedOwnerLimit = new AtomicLong();
    private final AtomicLong refusedWaitTimeout = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();

    public ExecutionGate(int workers, int queueCapacity, int perOwnerActive, int perOwnerWaiting, long maxWaitMillis) {
        this.workers = Math.max(1, workers);
        this.queueCapacity = Math.max(1, queueCapacity);
        this.perOwnerActive = Math.max(1, perOwnerActive);
        this.perOwnerWaiting = Math.max(0, perOwnerWaiting);
        this.maxWaitMillis = Math.max(1L, maxWaitMillis);
        AtomicInteger threadNumber = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "swrl-exec-" + threadNumber.incrementAndGet());
            // Daemon workers do not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        };
        // Core and maximum sizes are equal, so the pool never grows past the worker count;
        // AbortPolicy makes a full queue throw RejectedExecutionException.
        this.pool = new ThreadPoolExecutor(this.workers, this.workers, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(this.queueCapacity), factory, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Runs {@code task} within the gate.
     *
     * @throws SwrlBusyException   (known code) when refused by a bound
     * @throws TimeoutException    when the job does not finish within its wall-clock timeout
     * @throws InterruptedException interrupted while waiting
     * @throws ExecutionException   the task failed (rethrow so the caller can map the cause)
     */
    public <T> T call(String owner, Callable<T> task, long timeoutSeconds)
            throws TimeoutException, InterruptedException, ExecutionException {
        // A null or blank owner is tracked under a null key, which every counter helper ignores,
        // so anonymous jobs are never refused by the per-owner cap and are not counted per owner.
        String key = (owner == null || owner.isBlank()) ? null : owner;
        AtomicInteger state = new AtomicInteger(); // 0 = undecided, 1 = started, 2 = timed out while waiting
        CountDownLatch started = new CountDownLatch(1);
        // Running jobs are keyed by this id rather than by owner, so two jobs from the same owner
        // each keep their own start time.
        long id = taskIds.incrementAndGet();
        FutureTask<T> future = new FutureTask<>(() -> {
            // The worker and the timed-out caller race on this compare-and-set; exactly one wins,
            // so a job abandoned in the queue never runs and is never counted as running.
            if (!state.compareAndSet(0, 1)) {
                return null; // gave up waiting; never run the task
            }
            // The waiting-to-running hand-over happens under the lock, so the owner's total stays
            // constant and an admission check never sees the job missing from both maps.
            synchronized (lock) {
                decrement(waiting, key);
                increment(running, key);
                runningSince.put(id, System.nanoTime());
            }
            // Counted down only after the bookkeeping, so a caller released here always finds the
            // job in the running maps.
            started.countDown();
            try {
                return task.call();
            } finally {
                // Runs on success, failure and cancellation interrupt alike, so a failed or
                // cancelled job still frees its owner's running slot.
                synchronized (lock) {
                    decrement(running, key);
                    runningSince.remove(id);
                }
                // Counts every job whose body ran, including ones that threw or were cancelled.
                completed.incrementAndGet();
            }
        });

        // Check and enqueue share one lock, so two concurrent calls from one owner cannot both
        // pass the check.
        synchronized (lock) {
            // With perOwnerActive 1 and perOwnerWaiting 1: one waiting job refuses the next call;
            // one running and none waiting gives 1 < 2 and admits it. Every job passes through
            // waiting, so a waiting limit of zero still lets one wait, and the total caps the owner.
            boolean ownerBounded = key != null
                    && (value(waiting, key) >= Math.max(1, perOwnerWaiting)
                    || value(running, key) + value(waiting, key) >= perOwnerActive + perOwnerWaiting);
            if (ownerBounded) {
                refusedOwnerLimit.incrementAndGet();
                throw new SwrlBusyException(OWNER_LIMIT, 10,
                        "A rule run of yours is already in progress. Wait for it to finish, then try again.");
            }
            // Counted before execute because a free worker may start the job at once; its
            // decrement of an absent key would be a no-op and leave a stale waiting count.
            increment(waiting, key);
            try {
                pool.execute(future);
            } catch (RejectedExecutionException e) {
                // Undo the waiting count so a rejected job does not hold the owner's slot.
                decrement(waiting, key);
                refusedQueueFull.incrementAndGet();
                throw new SwrlBusyException(QUEUE_FULL, 5, "The rule engine is busy. Try again in a moment.");
            }
        }

        // Bounded wait for a worker slot.
        try {
            if (!started.await(maxWaitMillis, TimeUnit.MILLISECONDS)) {
                // Winning here means the worker has not claimed the job and now never will.
                if (dropUnstarted(state, future, key)) {
                    // Never started: it was still sitting in the queue — count it as a refusal.
                    refusedWaitTimeout.incrementAndGet();
                    throw new SwrlBusyException(WAIT_TIMEOUT, 5, "The rule engine is busy. Try again in a moment.");
                }
                // Started in the nick of time — wait for its result/deadline below.
                started.await();
            }
        } catch (InterruptedException e) {
            // The caller is gone: drop the job if it never started, else cancel it, so it holds
            // no worker or owner slot without a caller.
            if (!dropUnstarted(state, future, key)) {
                future.cancel(true);
            }
            throw e;
        }

        try {
            // The wall-clock timeout starts once the job has started, not at submission; queue
            // time is bounded by maxWaitMillis instead.
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException | InterruptedException e) {
            // Interrupts the worker; the task's finally block still releases the running slot. An
            // ExecutionException means the task already ended and needs no cancel.
            future.cancel(true);
            throw e;
        }
    }

    /**
     * Takes a job that no worker has claimed off the queue and frees its owner's waiting slot.
     * Winning the compare-and-set means the worker now never runs it; false once a worker has it.
     */
    private boolean dropUnstarted(AtomicInteger state, FutureTask<?> future, String key) {
        if (!state.compareAndSet(0, 2)) {
            return false;
        }
        pool.remove(future);
        synchronized (lock) {
            decrement(waiting, key);
        }
        return true;
    }

    public Stats stats() {
        long oldest = 0L;
        int active;
        synchronized (lock) {
            long now = System.nanoTime();
            for (long startedAt : runningSince.values()) {
                // Nanotime differences are only meaningful between readings in this JVM; converted
                // to whole milliseconds.
                oldest = Math.max(oldest, TimeUnit.NANOSECONDS.toMillis(now - startedAt));
            }
            active = runningSince.size();
        }
        return new Stats(workers, queueCapacity, active, pool.getQueue().size(),
                refusedQueueFull.get(), refusedOwnerLimit.get(), refusedWaitTimeout.get(), completed.get(), oldest);
    }

    public void shutdown() {
        pool.shutdownNow();
    }

    private static int value(Map<String, Integer> map, String key) {
        return key == null ? 0 : map.getOrDefault(key, 0);
    }

    private static void increment(Map<String, Integer> map, String key) {
        if (key == null) {
            return;
        }
        map.merge(key, 1, Integer::sum);
    }

    private static void decrement(Map<String, Integer> map, String key) {
        if (key == null) {
            return;
        }
        // Entries are removed at zero, so the maps hold only owners with work; decrementing an
        // absent key changes nothing.
        map.computeIfPresent(key, (k, v) -> v <= 1 ? null : v - 1);
    }
}
