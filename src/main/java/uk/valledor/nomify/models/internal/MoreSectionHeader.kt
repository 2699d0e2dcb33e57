/*
 * A MoreItem whose title is passed in, so headers can share lists with MoreRow.
 */
package uk.valledor.nomify.models.internal

class MoreSectionHeader(override val title: String) : MoreItem
