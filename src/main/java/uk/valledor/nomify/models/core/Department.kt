package uk.valledor.nomify.models.core

import uk.valledor.nomify.network.SessionData
import kotlinx.serialization.Serializable

@Serializable
data class Department(val id: String, var name: String? = null) {
    init {
        // Without a name, take it from the session's known department with the same id
        if (name == null) {
            name = SessionData.departments?.firstOrNull { it.id == id }?.name
        }
    }

    /**
     * Name stays null when the session has no departments or none match the id, so this label
     * shows.
     */
    override fun toString(): String {
        return name ?: "Unnamed Department"
    }
}
