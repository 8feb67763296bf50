package app.viewmodel

/**
 * Mutable version of [CreationExtras].
 *
 * @constructor Initializes the extras with the given [initialExtras].
 */
class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.Empty) : CreationExtras() {
    init {
        // Copies the entries into this instance's own map, so later changes to initialExtras do
        // not show up here.
        values.putAll(initialExtras.values)
    }

    override operator fun get(key: Key<*>): Any? {
        return values[key]
    }

    /**
     * Associates the specified [value] with the given [key] in the extras dictionary.
     */
    operator fun <T> set(key: Key<T>, value: T) {
        values[key] = value
    }
}
