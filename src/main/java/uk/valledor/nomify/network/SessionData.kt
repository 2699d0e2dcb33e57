/*
 * User and company use lazy getters: a null field is filled from preferences on read, and every
 * set writes through, saving JSON or removing the key when null. refreshData sends five requests
 * through one MultipleResultHandler and stores each value that comes back. clear nulls all four
 * fields, which also drops the stored copies.
 */
package uk.valledor.nomify.network

import android.content.Context
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import uk.valledor.nomify.App
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.config.StandardConfig
import uk.valledor.nomify.models.core.Company
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.misc.StarReason

/**
 * The signed-in user and their company. Both are also kept in preferences, so a cold start finds
 * the session loaded; departments and reasons live in memory only.
 */
object SessionData {
    private const val PREFS = "SessionData"
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * When preferences hold nothing or fail to decode, the field stays null and each read tries
     * preferences again.
     */
    var user: User? = null
        get() = field ?: load("user", User.serializer()).also { field = it }
        set(value) {
            field = value
            save("user", User.serializer(), value)
        }

    var company: Company? = null
        get() = field ?: load("company", Company.serializer()).also { field = it }
        set(value) {
            field = value
            save("company", Company.serializer(), value)
        }

    var departments: List<Department>? = null
    var reasons: List<StarReason>? = null

    fun isAdmin(): Boolean = user?.isAdmin == true

    /**
     * May read preferences through the getters, so it can hold after a cold start with a stored
     * session.
     */
    fun isLoaded(): Boolean = user != null && company != null

    /**
     * Fetches the user, the company, the departments, the star reasons and the config together;
     * completion gets true only when every request succeeded.
     */
    fun refreshData(completion: (Boolean) -> Unit) {
        val handler = MultipleResultHandler { completion(it.isSuccess) }
        // Each handler stores only a non-null result, so a failed request keeps the value held
        // before.
        val userHandler = handler.generateResultHandler<User> { result -> result.result?.let { user = it } }
        val companyHandler = handler.generateResultHandler<Company> { result -> result.result?.let { company = it } }
        val departmentHandler = handler.generateResultHandler<List<Department>> { result -> result.result?.let { departments = it } }
        val configHandler = handler.generateResultHandler<StandardConfig> { result -> result.result?.let { Config.standard = it } }
        val reasonHandler = handler.generateResultHandler<List<StarReason>> { result -> result.result?.let { reasons = it } }

        Network.profile.get(userHandler)
        Network.company.get(companyHandler)
        Network.nominations.getDepartments(departmentHandler)
        Network.config.get(configHandler)
        Network.stars.getReasons(reasonHandler)
    }

    fun clear() {
        // Goes through the setters, so the stored user and company are removed as well.
        user = null
        company = null
        departments = null
        reasons = null
    }

    private val prefs
        get() = App.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun <T> save(key: String, serializer: KSerializer<T>, value: T?) {
        prefs.edit().apply {
            // apply writes to disk in the background; the in-memory preferences change at once.
            if (value == null) remove(key) else putString(key, json.encodeToString(serializer, value))
            apply()
        }
    }

    /**
     * A missing key or JSON that no longer decodes gives null instead of throwing, so the session
     * reads as not loaded.
     */
    private fun <T> load(key: String, serializer: KSerializer<T>): T? = try {
        prefs.getString(key, null)?.let { json.decodeFromString(serializer, it) }
    } catch (e: Exception) {
        null
    }
}
