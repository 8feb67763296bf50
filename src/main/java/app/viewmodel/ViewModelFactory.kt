package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * This class allows an arbitrary number of [ViewModelInitializer]s to be used in the creation
 * of a [ViewModel].
 *
 * When more than one initializer matches the requested class, the last one is used.
 *
 * @constructor Creates an instance of ViewModelFactory capable of producing [ViewModel]
 * instances.
 */
class ViewModelFactory(internal vararg val initializers: ViewModelInitializer<*>): ViewModelProvider.Factory {
    public override fun <T : ViewModel> create(modelClass: Class<T>): T =
        create(modelClass, CreationExtras.Empty)

    @Suppress("UNCHECKED_CAST")
    public fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: T? = null
        // There is no early exit. Every initializer is checked, so the last one registered for
        // modelClass wins.
        for (initializer in initializers) {
            if (initializer.clazz == modelClass) {
                // as? yields null on a type mismatch, which then ends in the
                // IllegalArgumentException below.
                viewModel = initializer.initializer(extras) as? T
            }
        }
        return viewModel ?:
        throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
