/*
 * Tests the factory built by ViewModelFactoryBuilder through a real ViewModelProvider, and a
 * ViewModelFactory used directly. The last initializer added for a class wins. A class with no
 * initializer throws IllegalArgumentException naming it. The CreationExtras given to create reach
 * the initializer.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ViewModelFactoryTest {
    class Model(val name: String?) : ViewModel()

    private val nameKey = object : CreationExtras.Key<String> {}

    @Test
    fun providerCreatesTheModelWithTheLastInitializerAdded() {
        val builder = ViewModelFactoryBuilder()
        builder.addInitializer(Model::class) { Model("first") }
        builder.addInitializer(Model::class) { Model("last") }
        val model = ViewModelProvider(ViewModelStore(), builder.build())[Model::class.java]
        assertEquals("last", model.name)
    }

    @Test
    fun classWithoutInitializerIsRejected() {
        val factory = ViewModelFactoryBuilder().build()
        val error = assertThrows(IllegalArgumentException::class.java) { factory.create(Model::class.java) }
        assertEquals("No initializer set for given class ${Model::class.java.name}", error.message)
    }

    @Test
    fun givenExtrasReachTheInitializerAndNoExtrasGiveEmptyOnes() {
        val factory = ViewModelFactory(ViewModelInitializer(Model::class.java) { Model(it[nameKey] as String?) })
        val initial = MutableCreationExtras().apply { set(nameKey, "copied") }
        // The copy is separate: changing initial afterwards leaves "copied" in extras.
        val extras = MutableCreationExtras(initial)
        initial[nameKey] = "changed later"
        assertEquals("copied", factory.create(Model::class.java, extras).name)
        extras[nameKey] = "set"
        assertEquals("set", factory.create(Model::class.java, extras).name)
        // Without extras the initializer gets empty ones, so the key reads null.
        assertEquals(null, factory.create(Model::class.java).name)
    }
}
