/*
 * Builds a sectioned profile list: one profile card, then holiday requests, holiday stats,
 * upcoming events, hosted events and stars, each section headed only when it has rows. Each
 * section's index comes from its place in the sections list, and the count, view type, header and
 * bind methods all map that index back to one data list. Callers change the lists they passed in
 * and then call the matching notify method, which also refreshes the profile card because the card
 * shows whether those lists are empty. The adapter keeps the RecyclerView it is attached to so the
 * card's buttons can scroll to a section's first row.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.HolidayViewHolder
import uk.valledor.nomify.holders.ProfileEventViewHolder
import uk.valledor.nomify.holders.ProfileHolidayStatsViewHolder
import uk.valledor.nomify.holders.ProfileProfileViewHolder
import uk.valledor.nomify.holders.ProfileStarViewHolder
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.models.misc.Star
import uk.valledor.nomify.utilities.SectionedAdapter

class ProfileAdapter(
		val upcomingEvents: List<Event>,
		val hostedEvents: List<Event>,
		val stars: List<Star>,
		val holidays: List<HolidayRequest>,
		val holidayStats: List<HolidayStats>,
		var user: User,
		val eventClickListener: (event: Event) -> Unit,
		val nominateListener: (user: User) -> Unit,
		val phoneListener: (user: User) -> Unit,
		val avatarListener: View.OnClickListener,
		val rewardListener: (user: User) -> Unit,
		val holidayListener: (user: User) -> Unit,
		val holidaySettingsListener: (user: User) -> Unit) : SectionedAdapter<RecyclerView.ViewHolder, ProfileAdapter.HeaderViewHolder>() {

	/**
	 * Set in onAttachedToRecyclerView and null until then, which makes layout null and the card's
	 * scroll buttons do nothing.
	 */
	var recyclerView: RecyclerView? = null

	// The profile section is always the first one
	private var sectionProfile = 0

	private enum class SectionType {
		UPCOMING_EVENTS, HOSTED_EVENTS, STARS, PROFILE, HOLIDAY, HOLIDAY_STATS
	}

	/**
	 * This order fixes the indices: PROFILE 0, HOLIDAY 1, HOLIDAY_STATS 2, UPCOMING_EVENTS 3,
	 * HOSTED_EVENTS 4, STARS 5. PROFILE must stay first because sectionProfile is set to 0 rather
	 * than looked up.
	 */
	private val sections: List<SectionType> = listOf(SectionType.PROFILE, SectionType.HOLIDAY, SectionType.HOLIDAY_STATS,
			SectionType.UPCOMING_EVENTS, SectionType.HOSTED_EVENTS, SectionType.STARS)

	/**
	 * Looked up once at construction; with the order above this is 3, so rows in section 3 read
	 * from upcomingEvents.
	 */
	private val sectionUpcomingEvents = sections.indexOf(SectionType.UPCOMING_EVENTS)
	private val sectionHostedEvents = sections.indexOf(SectionType.HOSTED_EVENTS)
	private val sectionStars = sections.indexOf(SectionType.STARS)
	private val sectionHolidays = sections.indexOf(SectionType.HOLIDAY)
	private val sectionHolidayStats = sections.indexOf(SectionType.HOLIDAY_STATS)

	fun notifyProfileChanged() {
		notifyDataSetChanged(sectionProfile)
	}

	/**
	 * Also refreshes the profile card, which is displayed with upcomingEvents.isEmpty(); the
	 * hosted, stars and holidays variants do the same for their own lists.
	 */
	fun notifyUpcomingEventsChanged() {
		notifyDataSetChanged(sectionUpcomingEvents)
		notifyDataSetChanged(sectionProfile)
	}

	fun notifyHostedEventsChanged() {
		notifyDataSetChanged(sectionHostedEvents)
		notifyDataSetChanged(sectionProfile)
	}

	fun notifyStarsChanged() {
		notifyDataSetChanged(sectionStars)
		notifyDataSetChanged(sectionProfile)
	}

	fun notifyHolidaysChanged() {
		notifyDataSetChanged(sectionHolidays)
		notifyDataSetChanged(sectionProfile)
	}

	/**
	 * Only the stats section is refreshed, because the profile card is given nothing derived from
	 * holidayStats.
	 */
	fun notifyHolidayStatsChanged() {
		notifyDataSetChanged(sectionHolidayStats)
	}

	override fun getSectionCount(): Int {
		return sections.size
	}

	/**
	 * The profile section always has exactly one row, and any index outside the six sections
	 * throws.
	 */
	override fun getItemCount(section: Int): Int {
		return when (section) {
			sectionProfile -> 1
			sectionUpcomingEvents -> upcomingEvents.size
			sectionHostedEvents -> hostedEvents.size
			sectionStars -> stars.size
			sectionHolidays -> holidays.size
			sectionHolidayStats -> holidayStats.size
			else -> throw Exception("Unexpected section index ($section)")
		}
	}

	/**
	 * A section with no rows gets no header, so an empty list leaves nothing visible for it. The
	 * profile card never has a header.
	 */
	override fun hasHeader(section: Int): Boolean {
		return section != sectionProfile && getItemCount(section) > 0
	}

	/**
	 * The viewType comes from getItemViewType. Upcoming and hosted events share VIEW_EVENT and one
	 * layout.
	 */
	override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when (viewType) {
			VIEW_PROFILE -> ProfileProfileViewHolder(parent.inflate(R.layout.item_profile_profile, false))
			VIEW_EVENT -> ProfileEventViewHolder(parent.inflate(R.layout.item_profile_event, false))
			VIEW_STAR -> ProfileStarViewHolder(parent.inflate(R.layout.item_profile_star, false))
			VIEW_HOLIDAY -> HolidayViewHolder(parent.inflate(R.layout.item_holiday_request, false))
			VIEW_HOLIDAY_STATS -> ProfileHolidayStatsViewHolder(parent.inflate(R.layout.item_profile_holiday_stats, false))
			else -> throw IllegalArgumentException("Unexpected viewType: $viewType")
		}
	}

	override fun onCreateSectionViewHolder(parent: ViewGroup): HeaderViewHolder {
		return HeaderViewHolder(parent.inflate(R.layout.item_profile_header, false))
	}

	/**
	 * Only sections with headers reach this, so the profile index needs no branch. The holiday
	 * titles come from string resources, and the others are literal text.
	 */
	override fun onBindSectionViewHolder(holder: HeaderViewHolder, section: Int) {
		when (section) {
			sectionUpcomingEvents -> holder.textView.text = "Upcoming Events"
			sectionHostedEvents -> holder.textView.text = "Hosted Events"
			sectionStars -> holder.textView.text = "Recent Stars"
			sectionHolidays -> holder.textView.text = holder.view.resources.getString(R.string.title_upcoming_holiday)
			sectionHolidayStats -> holder.textView.text = holder.view.resources.getString(R.string.title_holiday_stats)
		}
	}

	/**
	 * The holder's class picks the data. For events, the section index decides which of the two
	 * lists path.item indexes into.
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, path: SectionedAdapter.Path) {
		if (holder is ProfileProfileViewHolder) {
			holder.display(user, stars.isEmpty(), hostedEvents.isEmpty(), upcomingEvents.isEmpty(), holidays.isEmpty())
			holder.imageViewUser.setOnClickListener(avatarListener)
			// Each navigation button scrolls so a section's first position, from getStartPosition,
			// sits at the top. A button has no effect when layout is null.
			holder.buttonEvents.setOnClickListener {
				layout?.scrollToPositionWithOffset(getStartPosition(sectionUpcomingEvents), 0)
			}
			holder.buttonHosted.setOnClickListener {
				layout?.scrollToPositionWithOffset(getStartPosition(sectionHostedEvents), 0)
			}
			holder.buttonStars.setOnClickListener {
				layout?.scrollToPositionWithOffset(getStartPosition(sectionStars), 0)
			}
			holder.buttonHolidays.setOnClickListener {
				layout?.scrollToPositionWithOffset(getStartPosition(sectionHolidays), 0)
			}
			// These callbacks receive holder.user rather than the adapter's user field.
			holder.buttonNominate.setOnClickListener { nominateListener(holder.user) }
			holder.buttonPhone.setOnClickListener { phoneListener(holder.user) }
			holder.buttonReward.setOnClickListener { rewardListener(holder.user) }
			holder.buttonHoliday.setOnClickListener { holidayListener(holder.user) }
			holder.buttonHolidaySettings.setOnClickListener { holidaySettingsListener(holder.user) }
		} else if (holder is ProfileStarViewHolder) {
			holder.display(stars[path.item])
		} else if (holder is ProfileEventViewHolder) {
			val event = when (path.section) {
				sectionUpcomingEvents -> upcomingEvents[path.item]
				sectionHostedEvents -> hostedEvents[path.item]
				else -> throw Exception("Unexpected event section ${path.section}")
			}
			holder.display(event, eventClickListener)
		} else if (holder is HolidayViewHolder) {
			val item = holidays[path.item]
			holder.bind(item, false, false)
		}
		else if (holder is ProfileHolidayStatsViewHolder) {
			val item = holidayStats[path.item]
			holder.bind(item)
		}
	}

	/**
	 * This drives onCreateItemViewHolder. Each section index maps to one view type constant, so
	 * adding a section needs a branch here and there.
	 */
	override fun getItemViewType(path: SectionedAdapter.Path): Int {
		return when (path.section) {
			sectionProfile -> VIEW_PROFILE
			sectionUpcomingEvents, sectionHostedEvents -> VIEW_EVENT
			sectionStars -> VIEW_STAR
			sectionHolidays -> VIEW_HOLIDAY
			sectionHolidayStats -> VIEW_HOLIDAY_STATS
			else -> throw Exception("Unexpected path in getItemViewType ($path)")
		}
	}

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		this.recyclerView = recyclerView
	}

	/**
	 * Recomputed on every access, so it follows the current layout manager. It is null when the
	 * adapter is unattached or the layout is not linear.
	 */
	val layout: LinearLayoutManager?
		get() = recyclerView?.layoutManager as? LinearLayoutManager

	class HeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
		val textView: TextView = view.findViewById(R.id.textView)
	}

	/**
	 * Returned by getItemViewType and matched in onCreateItemViewHolder to choose the layout and
	 * holder class.
	 */
	companion object {
		const val VIEW_PROFILE = 0
		const val VIEW_EVENT = 2
		const val VIEW_STAR = 3
		const val VIEW_HOLIDAY = 4
		const val VIEW_HOLIDAY_STATS = 5
	}
}
