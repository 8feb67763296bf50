package app.savedstate

import androidx.savedstate.SavedStateRegistryOwner

/**
 * The owner of a [SavedStateController]: its lifecycle drives the controller, and its
 * savedStateRegistry is the controller's registry.
 */
typealias SavedStateOwner = SavedStateRegistryOwner
