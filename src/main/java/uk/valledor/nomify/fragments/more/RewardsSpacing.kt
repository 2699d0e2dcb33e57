package uk.valledor.nomify.fragments.more

import uk.valledor.nomify.fragments.nominations.AwardFragment

/**
 * The reward lists space their cards as the award cards are spaced.
 */
typealias RewardsSpacing = AwardFragment.Spacing
