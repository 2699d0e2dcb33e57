/*
 * Lets callers describe fragment operations as a block. inTransaction begins a transaction, runs
 * the block on it and commits it. The add and replace helpers use it on the activity's support
 * fragment manager and can push the transaction onto the back stack under the fragment class's
 * simple name, so fragments of the same class share that name.
 */
package uk.valledor.nomify.extensions

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import uk.valledor.nomify.R

inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
    val fragmentTransaction = beginTransaction()
    fragmentTransaction.func()
    fragmentTransaction.commit()
}

fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int, addToBackStack: Boolean = false) {
    supportFragmentManager.inTransaction {
        add(frameId, fragment)
        if (addToBackStack) {
            addToBackStack(fragment::class.java.simpleName)
        }
    }
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int, addToBackStack: Boolean = false, animated: Boolean = false) {
    supportFragmentManager.inTransaction {
        // Custom animations apply only to operations added after this call, so it has to come
        // before replace. The four resources cover enter, exit, pop-enter and pop-exit.
        if (animated) {
            setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right
            )
        }
        replace(frameId, fragment)
        if (addToBackStack) {
            addToBackStack(fragment::class.java.simpleName)
        }
    }
}
