package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

/**
 * Controller for a [SavedStateRegistry] that belongs to a [SavedStateOwner].
 */
class SavedStateController private constructor(private val owner: SavedStateOwner) {
    val savedStateRegistryController = SavedStateRegistry()
    private var attached = false

    companion object {
        /**
         * Creates an instance of [SavedStateController]
         */
        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateController{
            return SavedStateController(owner)
        }
    }

    /**
     * Adds a [Recreator] to the owner's lifecycle and attaches the registry to it.
     *
     * Can only be called while the current [Lifecycle.State] is INITIALIZED.
     *
     * @see performRestore
     */
    fun performAttach(){
        val lifecycle = owner.lifecycle
        // Recreator has to observe the lifecycle from its start, so attaching after INITIALIZED is
        // rejected.
        check( lifecycle.currentState == Lifecycle.State.INITIALIZED){
            "Restarter must be created only during " +
                    "owner's initialization stage"
        }

        lifecycle.addObserver(Recreator(owner))
        savedStateRegistryController.performAttach(lifecycle)
        // Marks attachment as done, so performRestore does not call performAttach a second time.
        attached = true
    }

    /**
     * Restores state from a [performSave] call into the registry.
     *
     * Calls [performAttach] first if it has not been called yet. Can only be called while
     * the current [Lifecycle.State] is below [Lifecycle.State.STARTED].
     *
     * @param savedState State bundle from performSave or null if there was no state
     * @see performSave
     */
    fun performRestore(savedState: Bundle?){
        // Lets callers restore without attaching first. Through this path, attachment happens at
        // most once.
        if (!attached) {
            performAttach()
        }
        val lifecycle = owner.lifecycle
        // Allowed only below STARTED: DESTROYED, INITIALIZED or CREATED. A null savedState is
        // passed through as "no saved state".
        check(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED).not()) {
            "performRestore cannot be called when owner is " + lifecycle.currentState
        }
        savedStateRegistryController.performRestore(savedState)
    }

    /**
     * Saves the state of the registry.
     *
     * @param outBundle Bundle in which the state should be saved.
     */
    fun performSave(outBundle: Bundle){
        savedStateRegistryController.performSave(outBundle)
    }

}
