/*
 * Checks ExecutionGate.call, which runs a task for an owner under a time limit and refuses callers
 * with SwrlBusyException codes. The helpers block a task on the shared release latch, so a gate's
 * worker stays occupied while other callers queue, get refused, or are interrupted. The latch is
 * opened at the end so that every held job can finish.
 */
package self.research.ontology.swrl.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ExecutionGateTest {

    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Callers run on their own threads because a queued call blocks until a worker frees up.
     */
    private final ExecutorService callers = Executors.newCachedThreadPool();

    /** Calls the gate from another thread with a job that holds its worker until released. */
    private CompletableFuture<String> submit(ExecutionGate gate, String owner, CountDownLatch running) {
        // The supplier cannot throw checked exceptions, so any failure from call is wrapped.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return gate.call(owner, () -> {
                    running.countDown();
                    // Every held job waits on the one shared latch until the test opens it.
                    release.await();
                    return "held";
                }, 10);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, callers);
    }

    /** Submits a holding job and waits until it runs. */
    private CompletableFuture<String> hold(ExecutionGate gate, String owner) throws InterruptedException {
        CountDownLatch running = new CountDownLatch(1);
        CompletableFuture<String> result = submit(gate, owner, running);
        // Waiting until the task really runs makes sure the worker is occupied before the test
        // goes on.
        assertThat(running.await(5, TimeUnit.SECONDS)).isTrue();
        return result;
    }

    private static String code(Throwable thrown) {
        // Only valid when the caller has already checked that the exception is a
        // SwrlBusyException.
        return ((SwrlBusyException) thrown).getCode();
    }

    @Test
    void runsATaskAndHandsBackItsResultOrCause() throws Exception {
        ExecutionGate gate = new ExecutionGate(1, 2, 1, 1, 1000);
        assertThat(gate.call("a", () -> 42, 5)).isEqualTo(42);
        assertThatThrownBy(() -> gate.call("a", () -> {
            throw new IllegalStateException("broken rule");
        }, 5)).isInstanceOf(ExecutionException.class).hasCauseInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> gate.call("a", () -> {
            Thread.sleep(5000);
            // A 5-second sleep exceeds a limit of 1, so the caller gets a TimeoutException.
            return 1;
        }, 1)).isInstanceOf(TimeoutException.class);
        // After the timeout the gate accepts and runs a new call.
        assertThat(gate.call("a", () -> "free again", 5)).isEqualTo("free again");
        // Even when the fourth argument is 0, a call runs if a worker is free.
        assertThat(new ExecutionGate(1, 2, 1, 0, 1000).call("a", () -> "no waiting", 5)).isEqualTo("no waiting");
    }

    @Test
    void dropsTheQueuedJobOfAnInterruptedCaller() throws Exception {
        ExecutionGate gate = new ExecutionGate(1, 2, 1, 1, 5000);
        CompletableFuture<String> running = hold(gate, "a");
        AtomicBoolean ran = new AtomicBoolean();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread caller = new Thread(() -> {
            try {
                gate.call("b", () -> ran.getAndSet(true), 5);
            } catch (Exception e) {
                thrown.set(e);
            }
        });
        caller.start();
        // The pause gives b time to join the queue behind the held job.
        Thread.sleep(300);
        caller.interrupt();
        caller.join(5000);
        assertThat(thrown.get()).isInstanceOf(InterruptedException.class);
        // The interrupted caller's job has left the queue.
        assertThat(gate.stats().queued()).isZero();
        release.countDown();
        assertThat(running.get(5, TimeUnit.SECONDS)).isEqualTo("held");
        assertThat(gate.call("b", () -> "b again", 5)).isEqualTo("b again");
        // b's first task never ran, even after the worker was freed and b called again.
        assertThat(ran).isFalse();
    }

    @Test
    void refusesABusyOwnerAFullQueueAndALongWait() throws Exception {
        ExecutionGate gate = new ExecutionGate(1, 2, 1, 1, 5000);
        CompletableFuture<String> running = hold(gate, "a");
        CompletableFuture<String> waiting = submit(gate, "a", new CountDownLatch(1));
        CompletableFuture<String> queued = submit(gate, "b", new CountDownLatch(1));
        // The pause lets the second job of a and the job of b reach the queue before the refusals
        // are checked.
        Thread.sleep(300);
        // a already has one job running and one waiting, so a third job for a is refused with
        // OWNER_LIMIT.
        assertThatThrownBy(() -> gate.call("a", () -> 1, 5))
                .isInstanceOf(SwrlBusyException.class)
                .satisfies(e -> assertThat(code(e)).isEqualTo(ExecutionGate.OWNER_LIMIT));
        // A new owner finds the queue taken by the two waiting jobs and is refused with
        // QUEUE_FULL.
        assertThatThrownBy(() -> gate.call("c", () -> 1, 5))
                .satisfies(e -> assertThat(code(e)).isEqualTo(ExecutionGate.QUEUE_FULL));

        ExecutionGate impatient = new ExecutionGate(1, 2, 1, 1, 200);
        CompletableFuture<String> busy = hold(impatient, "d");
        // With 200 as the last argument, a caller that cannot get the held worker is refused with
        // WAIT_TIMEOUT.
        assertThatThrownBy(() -> impatient.call("e", () -> 1, 5))
                .satisfies(e -> assertThat(code(e)).isEqualTo(ExecutionGate.WAIT_TIMEOUT));

        release.countDown();
        // Once released, the queued jobs also run and return their result.
        for (CompletableFuture<String> job : List.of(running, waiting, queued, busy))
            assertThat(job.get(5, TimeUnit.SECONDS)).isEqualTo("held");
    }
}
