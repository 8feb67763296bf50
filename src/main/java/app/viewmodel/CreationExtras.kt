package app.viewmodel

/**
 * Carries extra information used when creating a view model.
 */
abstract class CreationExtras internal constructor() {
    /**
     * Retrieves an element that was previously added to this dictionary.
     *
     * @return An instance of the element stored with the given key if it is in the
     *  dictionary. Otherwise, returns `null`.
     */
    abstract operator fun get(key: Key<*>): Any?

    /**
     * The [Key] that can be used to add and remove elements from the [CreationExtras].
     */
    open interface Key<T>

    /**
     * An implementation of [CreationExtras] that holds nothing and returns `null` for every key.
     */
    internal object Empty : CreationExtras() {
        override operator fun get(key: Key<*>): Any? = null
    }

    /**
     * Backing map shared with subclasses so MutableCreationExtras can copy another instance's
     * entries. Empty never writes to it, so it stays empty.
     */
    internal val values = mutableMapOf<Key<*>, Any?>()
}
