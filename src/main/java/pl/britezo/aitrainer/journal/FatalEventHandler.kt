/*
 * Saves a report of an uncaught exception through a FatalEventStore, then passes the crash on to
 * the handler that was installed before, or ends the process. install() must run first: it
 * registers this handler and queues store.prepare() on the same single writer thread, so persist()
 * always runs after preparation is done. A compare-and-set flag means only the first crash is
 * saved.
 */
package pl.britezo.aitrainer.journal

import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

class FatalEventHandler(
    private val store: FatalEventStore,
    private val journal: EventJournal,
    private val parentRun: String,
) : Thread.UncaughtExceptionHandler {
    /**
     * Read when the object is built, not in install(), so it is whatever handler was the default
     * at construction.
     */
    private val previous = Thread.getDefaultUncaughtExceptionHandler()
    private val capturing = AtomicBoolean()
    /**
     * With one thread, tasks run in the order they are queued, so prepare comes before persist. As
     * a daemon thread it does not keep the JVM alive.
     */
    private val worker =
        Executors.newSingleThreadExecutor { task ->
            Thread(task, "fatal-event-writer").apply { isDaemon = true }
        }

    fun install() {
        Thread.setDefaultUncaughtExceptionHandler(this)
        worker.execute {
            try {
                store.prepare()
            } catch (error: Exception) {
                journal.record(
                    "app",
                    "fatal.capture.prepare.failed",
                    mapOf("type" to error.javaClass.simpleName),
                )
            }
        }
    }

    override fun uncaughtException(
        thread: Thread,
        error: Throwable,
    ) {
        try {
            // A second crash, even one happening at the same time, skips saving and goes straight
            // to the finally block.
            if (capturing.compareAndSet(false, true)) {
                val occurredAt = Instant.now()
                val zone = ZoneId.systemDefault()
                val elapsed = SystemClock.elapsedRealtime()
                // Give the writer a bounded time to persist the report before the process goes down.
                worker
                    .submit {
                        store.persist(thread, error, occurredAt, zone, elapsed, parentRun)
                    }.get(1_500, TimeUnit.MILLISECONDS)
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag. The finally block still hands the crash on.
            Thread.currentThread().interrupt()
        } catch (failure: Throwable) {
            // A write that takes longer than 1,500 ms ends up here as a TimeoutException, and only
            // its class name is logged.
            Log.e("AiTrainer", "fatal_capture_failed type=${failure.javaClass.simpleName}")
        } finally {
            // With no earlier handler, the process is killed here and the crash is not passed on.
            if (previous == null) {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
            previous.uncaughtException(thread, error)
        }
    }
}
