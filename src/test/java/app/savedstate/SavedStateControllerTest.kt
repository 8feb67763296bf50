/*
 * Checks SavedStateController through an owner built as a caller would build one. State is carried
 * across owners in a Bundle, from performSave to the next owner's performRestore. Calls made out
 * of lifecycle order fail with IllegalStateException and fixed messages.
 */
package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStateControllerTest {
    /** An owner as a caller writes one: its registry is its controller's. */
    private class Owner : SavedStateOwner {
        val lifecycleRegistry = LifecycleRegistry(this)
        val controller = SavedStateController.create(this)
        override val lifecycle: Lifecycle get() = lifecycleRegistry
        override val savedStateRegistry get() = controller.savedStateRegistryController
    }

    @Test
    fun stateSavedByOneOwnerIsRestoredByTheNext() {
        val first = Owner()
        // Attach is accepted here because the owner is still INITIALIZED; the second test shows
        // that CREATED is too late.
        first.controller.performAttach()
        // Restore runs before ON_CREATE. The first owner has nothing to restore, hence null.
        first.controller.performRestore(null)
        first.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        first.savedStateRegistry.registerSavedStateProvider("counter") { Bundle().apply { putInt("count", 3) } }
        // performSave asks each registered provider for its Bundle and writes it into the given
        // one, here count 3 under "counter".
        val saved = Bundle().also(first.controller::performSave)

        val second = Owner()
        second.controller.performRestore(saved)
        second.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        assertEquals(3, second.savedStateRegistry.consumeRestoredStateForKey("counter")!!.getInt("count"))
    }

    @Test
    fun attachAfterInitializedAndRestoreFromStartedAreRejected() {
        val owner = Owner()
        owner.controller.performRestore(null)
        owner.lifecycleRegistry.currentState = Lifecycle.State.STARTED
        // The first restore at INITIALIZED passed. Once the owner is STARTED, a second one is
        // refused.
        val restore = assertThrows(IllegalStateException::class.java) { owner.controller.performRestore(null) }
        assertEquals("performRestore cannot be called when owner is STARTED", restore.message)
        val late = Owner().apply { lifecycleRegistry.currentState = Lifecycle.State.CREATED }
        // A fresh owner moved straight to CREATED has left INITIALIZED, so attaching is refused.
        val attach = assertThrows(IllegalStateException::class.java) { late.controller.performAttach() }
        assertEquals("Restarter must be created only during owner's initialization stage", attach.message)
    }
}
