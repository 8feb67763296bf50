package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/**
 * Collects a [ViewModelInitializer] for each [ViewModel] that you need and builds a
 * [ViewModelFactory] from them.
 */
class ViewModelFactoryBuilder {
    private val initializers = mutableListOf<ViewModelInitializer<*>>()

    /**
     * Add a factory lambda that constructs an instance of [T] (inferred from [clazz]) with
     * the [CreationExtras] passed to the factory.
     *
     * @param clazz KClass that this [initializer] knows how to create.
     * @param initializer A lambda that takes [CreationExtras] as the only argument and returns
     *                    an initialized [ViewModel].
     */
    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (CreationExtras) -> T
    ) {
        // Registration order is kept. If the same class is added twice, the built factory uses the
        // later initializer.
        this.initializers.add(
            ViewModelInitializer(
                clazz.java,
                initializer
            )
        )
    }

    /**
     * Builds a [ViewModelProvider.Factory] from the given initializers.
     */
    fun build(): ViewModelProvider.Factory {
        // Copies the list into an array, so initializers added after build() do not reach the
        // returned factory.
        return ViewModelFactory(*initializers.toTypedArray())
    }
}
