package app.viewmodel

import androidx.lifecycle.ViewModel

/**
 * An [initializer] for a specific [clazz] that will be used by factories to create a
 * [ViewModel].
 *
 * @param clazz Class that this [initializer] knows how to create.
 * @param initializer A mapping function that takes [CreationExtras] and returns an
 *                    initialized and ready to use instance of [clazz].
 */
class ViewModelInitializer<T : ViewModel> (
    internal val clazz: Class<T>,
    internal val initializer: (CreationExtras) -> T,
)
