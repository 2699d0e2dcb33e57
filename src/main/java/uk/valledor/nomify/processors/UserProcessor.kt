/*
 * Groups users into sections by the uppercased first character of their last name, with each
 * section sorted by last name and a trailing "#" section for the rest. The full grouping is built
 * at construction, the inactive one on first use, and each department's on first request, then
 * kept in cache. get chooses among these by FilterType.
 */
package uk.valledor.nomify.processors

import java.util.Locale
import java.util.regex.Pattern
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.core.User

class UserProcessor(original: List<User>) {
    val original = original
    val processed = group(original)

    val cache = mutableMapOf<Department, ProcessedUsers>()
    val inactive: ProcessedUsers by lazy { group(original.filter { !it.isActive }) }

    private fun group(items: List<User>): ProcessedUsers {
        val groups = mutableMapOf<String, MutableList<User>>()
        // Users without a usable initial (missing or punctuation) go under "#"
        val symbols = mutableListOf<User>()

        for (user in items) {
            val letter = user.lastname.firstOrNull()?.toString()?.uppercase(Locale.getDefault())?.trim()

            // Empty, whitespace or ASCII punctuation initials go to "#". Digits form their own
            // sections, so "9Lives" lands under "9".
            if (!letter.isNullOrEmpty() && !Pattern.matches("\\p{Punct}", letter)) {
                val list = groups.getOrPut(letter) { mutableListOf() }
                list.add(user)
            } else {
                symbols.add(user)
            }
        }

        val keys = groups.keys.sorted().toMutableList()
        if (symbols.isNotEmpty()) {
            // Appended after sorting so "#" is always last.
            keys.add("#")
            groups["#"] = symbols
        }

        val result = mutableListOf<MutableList<User>>()

        keys.forEach {
            result.add(groups[it]!!.sortedBy { it.lastname }.toMutableList())
        }

        return ProcessedUsers(result, keys)
    }

    sealed class FilterType {
        object All : FilterType()
        object Inactive : FilterType()
        data class Dept(val department: Department) : FilterType()
    }

    fun get(filter: FilterType): ProcessedUsers = when (filter) {
        is FilterType.All -> processed
        is FilterType.Inactive -> inactive
        is FilterType.Dept -> {
            cache[filter.department] ?: run {
                // Matches by department id, so users with a null department are left out. The
                // result is stored under the requested department.
                group(original.filter { it.department?.id == filter.department.id }).also { cache[filter.department] = it }
            }
        }
    }
}
