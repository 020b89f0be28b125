/*
 * Stand-in for CameraX (androidx.camera), not the real library: a ListenableFuture that is
 * complete from the start, for the results of this stand-in.
 */
package androidx.camera.lifecycle

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** A future that already holds [value]; listeners run at once on their executor. */
internal class DoneFuture<V>(private val value: V) : ListenableFuture<V> {
    override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    override fun cancel(mayInterruptIfRunning: Boolean) = false
    override fun isCancelled() = false
    override fun isDone() = true
    override fun get(): V = value
    override fun get(timeout: Long, unit: TimeUnit): V = value
}
