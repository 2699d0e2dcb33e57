package uk.valledor.nomify

/**
 * Build settings (no Gradle here to generate them). The backend's address is a setting: the system
 * property "nomify.baseUrl", else the stub backend on this machine (stubs/server.js).
 */
object BuildConfig {
    const val FLAVOR = "nomify"
    const val DEBUG = true
    val BASE_URL: String = System.getProperty("nomify.baseUrl") ?: "http://localhost:8089/"
    const val OAUTH_PATH = "oauth/token"
    const val CLIENT_ID = "nomify-android"
    const val CLIENT_SECRET = "nomify-stub-secret"
}
