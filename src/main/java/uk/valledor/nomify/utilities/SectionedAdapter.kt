/*
 * Lays sections out as one flat RecyclerView list: each section has an optional header row, then
 * its items. Subclasses supply counts per section and bind by Path. The final adapter overrides
 * convert a flat position to a Path, with item -1 marking a header, and route headers and items to
 * their own create and bind hooks. position and the notify helpers convert the other way.
 */
package uk.valledor.nomify.utilities

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class SectionedAdapter<T : RecyclerView.ViewHolder, S : RecyclerView.ViewHolder> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    data class Path(val section: Int, val item: Int)

    class UnimplementedException(message: String) : Exception(message)

    abstract fun getSectionCount(): Int

    open fun hasHeader(section: Int) = false

    abstract fun getItemCount(section: Int): Int

    abstract fun onBindViewHolder(holder: T, path: Path)

    abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): T

    open fun onCreateSectionViewHolder(parent: ViewGroup): S? = null

    open fun onBindSectionViewHolder(holder: S, section: Int) {}

    open fun getItemViewType(path: Path) = 0

    companion object {
        /**
         * Subclass getItemViewType(path) must not return this value, or its rows will be built as
         * headers.
         */
        const val ITEM_TYPE_HEADER = -67901551 // view type reserved for section headers
    }

    private fun getHeaderCount(section: Int) = when (hasHeader(section)) {
        true -> 1
        else -> 0
    }

    final override fun getItemCount(): Int {
        var count = 0

        repeat(getSectionCount()) { section ->
            count += getHeaderCount(section)
            count += getItemCount(section)
        }

        return count
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        // A subclass that enables headers through hasHeader must also override
        // onCreateSectionViewHolder, or the first header row throws here.
        ITEM_TYPE_HEADER -> onCreateSectionViewHolder(parent)
            ?: throw UnimplementedException("onCreateSectionViewHolder must return a ViewHolder if using section headers")
        else -> onCreateItemViewHolder(parent, viewType)
    }

    final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        path(position).let { path ->
            when (path.item) {
                -1 -> onBindSectionViewHolder(holder as S, path.section)
                else -> onBindViewHolder(holder as T, path)
            }
        }
    }

    final override fun getItemViewType(position: Int) = path(position).let { path ->
        when (path.item) {
            -1 -> ITEM_TYPE_HEADER
            else -> getItemViewType(path)
        }
    }

    /**
     * Headers are ignored: a section with a header but no items still counts as empty.
     */
    fun isEmpty() = (0 until getSectionCount()).all { section -> getItemCount(section) <= 0 }

    /**
     * Example: two sections, each with a header and two items. Positions 0, 1 and 3 give
     * Path(0,-1), Path(0,0) and Path(1,-1); position 6 is past the total of 6 and throws.
     */
    fun path(position: Int): Path {
        if (position < 0) {
            throw IndexOutOfBoundsException("Cannot get path for negative position $position")
        }

        var elapsed = 0

        (0 until getSectionCount()).forEach { section ->
            val next = elapsed + getItemCount(section) + getHeaderCount(section)

            if (position < next) {
                return Path(section, position - elapsed - getHeaderCount(section))
            }

            elapsed = next
        }

        throw IndexOutOfBoundsException("Cannot get path for position $position, total number of rows is $elapsed")
    }

    /**
     * Inverse of path: with the same counts, Path(1,-1) gives 3 + 1 - 1 = 3, the header row.
     */
    fun position(path: Path): Int =
        (0 until path.section).sumOf { getHeaderCount(it) + getItemCount(it) } + getHeaderCount(path.section) + path.item

    /**
     * Refreshes only the section's header and items; rows added or removed need the path-based
     * insert and remove helpers.
     */
    fun notifyDataSetChanged(section: Int) = getStartPosition(section).let { positionStart ->
        notifyItemRangeChanged(positionStart, getItemCount(section) + getHeaderCount(section))
    }

    fun notifyItemChanged(path: Path) = notifyItemChanged(position(path))

    fun notifyItemRemoved(path: Path) = notifyItemRemoved(position(path))

    fun notifyItemInserted(path: Path) = notifyItemInserted(position(path))

    fun getStartPosition(section: Int): Int = (0 until section).sumOf { getItemCount(it) + getHeaderCount(it) }
}
