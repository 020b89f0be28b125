/*
 * Stand-in for CameraX (androidx.camera), not the real library: binds use cases to the one camera
 * of this stand-in (FrameCamera, which plays image files as frames) for as long as a lifecycle
 * owner lives. There is one provider per application.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/** Binds [UseCase]s to the camera. Call on the main thread. */
class ProcessCameraProvider private constructor(private val app: Context) {

    private var camera: FrameCamera? = null
    private val owners = mutableListOf<Pair<Lifecycle, LifecycleEventObserver>>()

    /**
     * Adds [useCases] to the camera and starts its frames; they stop on [unbindAll] or when
     * [lifecycleOwner] is destroyed. Zoom and exposure start at 1 and 0 after [unbindAll].
     */
    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        @Suppress("UNUSED_PARAMETER") cameraSelector: CameraSelector,
        vararg useCases: UseCase,
    ): Camera {
        val cam = camera ?: FrameCamera().also { camera = it }
        val lifecycle = lifecycleOwner.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return cam
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && camera === cam) unbindAll()
        }
        lifecycle.addObserver(observer)
        owners += lifecycle to observer
        cam.bind(useCases.toList())
        return cam
    }

    /** Stops the frames and unbinds every use case. */
    fun unbindAll() {
        camera?.stop()
        camera = null
        owners.forEach { (lifecycle, observer) -> lifecycle.removeObserver(observer) }
        owners.clear()
    }

    companion object {
        private var instance: ProcessCameraProvider? = null

        /** The provider of [context]'s application, as a completed future. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val app = context.applicationContext
            val provider = instance?.takeIf { it.app === app }
                ?: ProcessCameraProvider(app).also { instance = it }
            return DoneFuture(provider)
        }
    }
}
