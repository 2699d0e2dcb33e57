/*
 * Prepares app-wide services once the process starts: Joda time zone data, the Places SDK when the
 * manifest carries an API key, a static application context, and a shared Picasso instance. The
 * companion also maps the build flavor string to the Flavor enum.
 */
package uk.valledor.nomify

import android.content.Context
import android.content.pm.PackageManager
import androidx.multidex.MultiDexApplication
import com.google.android.libraries.places.api.Places
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import net.danlew.android.joda.JodaTimeAndroid

class App : MultiDexApplication() {
    companion object {
        lateinit var applicationContext: Context

        /**
         * Resolved on first read only, so a build with any other FLAVOR string throws the first
         * time flavor is read.
         */
        val flavor: Flavor by lazy { when {
                BuildConfig.FLAVOR == "staffleave" -> Flavor.STAFFLEAVE
                BuildConfig.FLAVOR == "nomify" -> Flavor.NOMIFY
                else -> throw Exception("Invalid flavor: ${BuildConfig.FLAVOR}")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        JodaTimeAndroid.init(this)

        val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val value = ai.metaData?.getString("com.google.android.geo.API_KEY")
        // Without that metadata entry Places is never initialized.
        if (value != null) {
            Places.initialize(this, value)
        }

        App.applicationContext = this.applicationContext

        // Use an OkHttp client with an unbounded image disk cache for Picasso
        val builder = Picasso.Builder(this)
        builder.downloader(OkHttp3Downloader(this, Long.MAX_VALUE))
        // Picasso allows this only once, before any code reads its singleton.
        Picasso.setSingletonInstance(builder.build())
    }
}
