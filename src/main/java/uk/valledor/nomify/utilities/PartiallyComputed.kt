/*
 * Property delegate that returns the last assigned value, or else calls generator on every read;
 * generated values are not cached, and assigning null brings generator back.
 */
package uk.valledor.nomify.utilities

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PartiallyComputed<R, T>(val generator: () -> T) : ReadWriteProperty<R, T> {

    var saved: T? = null

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        return saved ?: generator()
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        saved = value
    }

}
