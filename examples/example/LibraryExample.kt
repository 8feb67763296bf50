/*
 * Creates ViewModels through app.viewmodel and carries saved state from one owner to a fresh one.
 * Two initializers are added for the same class, and the provider's model comes from the last one.
 * A standalone factory reads a name from the CreationExtras passed to create. For saved state,
 * each owner calls performRestore before ON_CREATE. The first owner registers a provider under
 * "draft", and performSave writes it into a Bundle that the second owner restores from.
 */
package example

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.savedstate.SavedStateController
import app.savedstate.SavedStateOwner
import app.viewmodel.CreationExtras
import app.viewmodel.MutableCreationExtras
import app.viewmodel.ViewModelFactory
import app.viewmodel.ViewModelFactoryBuilder
import app.viewmodel.ViewModelInitializer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Uses app.viewmodel and app.savedstate as a caller does, printing what it got. Robolectric hosts
 * the Android classes. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    class Greeting(val text: String) : ViewModel()

    private class Screen : SavedStateOwner {
        val lifecycleRegistry = LifecycleRegistry(this)
        val controller = SavedStateController.create(this)
        override val lifecycle: Lifecycle get() = lifecycleRegistry
        /**
         * The owner's registry is whatever the controller's savedStateRegistryController gives, so
         * the two cannot disagree.
         */
        override val savedStateRegistry get() = controller.savedStateRegistryController
    }

    private val nameKey = object : CreationExtras.Key<String> {}

    @Test
    fun run() {
        val builder = ViewModelFactoryBuilder()
        builder.addInitializer(Greeting::class) { Greeting("hello from the first initializer") }
        builder.addInitializer(Greeting::class) { Greeting("hello from the last initializer") }
        // Prints the last initializer's text: a later addInitializer for the same class replaces
        // the earlier one.
        val provided = ViewModelProvider(ViewModelStore(), builder.build())[Greeting::class.java]
        println("ViewModelProvider created: ${provided.text}")
        // The initializer reads nameKey from whatever extras are handed to create, so "Ada" set
        // below reaches the greeting.
        val factory = ViewModelFactory(ViewModelInitializer(Greeting::class.java) { Greeting("hello, ${it[nameKey]}") })
        val extras = MutableCreationExtras().apply { set(nameKey, "Ada") }
        println("extras read: ${extras[nameKey]}; created: ${factory.create(Greeting::class.java, extras).text}")

        val first = Screen()
        first.controller.performRestore(null)
        first.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        first.savedStateRegistry.registerSavedStateProvider("draft") {
            Bundle().apply { putString("text", "unsent message") }
        }
        val saved = Bundle().also(first.controller::performSave)
        println("first owner saved \"unsent message\"")
        val second = Screen()
        second.controller.performRestore(saved)
        second.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        // Prints "unsent message". AndroidX's SavedStateRegistry hands a restored bundle out once,
        // so a second consume of "draft" would give null.
        println("second owner restored: ${second.savedStateRegistry.consumeRestoredStateForKey("draft")?.getString("text")}")
    }
}
