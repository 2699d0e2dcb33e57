// Stand-in for androidx recyclerview-selection (not served here): the members the app names.
package androidx.recyclerview.selection

import android.os.Bundle

abstract class ItemDetailsLookup<K> {
    abstract class ItemDetails<K> {
        abstract fun getPosition(): Int
        abstract fun getSelectionKey(): K?
    }
}

abstract class SelectionTracker<K> {
    abstract fun onSaveInstanceState(state: Bundle)
    abstract fun onRestoreInstanceState(state: Bundle?)
}
