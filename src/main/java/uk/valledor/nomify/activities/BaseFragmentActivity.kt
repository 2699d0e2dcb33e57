/*
 * Base activity whose helpers swap fragments into R.id.fragmentFrame and move back through the
 * support fragment manager's back stack.
 */
package uk.valledor.nomify.activities

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.replaceFragment

open class BaseFragmentActivity : AppCompatActivity() {

    fun presentFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        replaceFragment(fragment, R.id.fragmentFrame, addToBackStack = addToBackStack)
    }

    fun unwindFragment() {
        supportFragmentManager.popBackStack()
    }

    fun canUnwindFragment(): Boolean {
        return supportFragmentManager.backStackEntryCount > 0
    }

    fun unwindToRootFragment() {
        // A null name with the inclusive flag pops every back-stack entry, leaving the first
        // fragment that was not added to it.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun unwindTo(fragment: Fragment) {
        // Flags of 0 pop the entries above the one named by the fragment's simple class name,
        // leaving that entry showing.
        supportFragmentManager.popBackStack(fragment::class.java.simpleName, 0)
    }
}
