package androidx.lifecycle

import app.viewmodel.CreationExtras
import app.viewmodel.ViewModelFactory

/**
 * Creates a model through the given factory's own initializers with empty extras, for
 * [ViewModelFactory.create] without extras.
 */
internal object A_2 {
    fun <T : ViewModel> a(factory: ViewModelFactory, modelClass: Class<T>): T =
        factory.create(modelClass, CreationExtras.Empty)
}
