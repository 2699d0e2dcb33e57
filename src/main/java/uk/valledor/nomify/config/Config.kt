/*
 * Holds one process-wide StandardConfig in mStandard, which is decoded lazily from a CBOR file in
 * the app's files directory the first time standard is read. Assigning standard replaces the
 * cached object and rewrites the file. saveStandard writes back edits made in place on the cached
 * object. All file access goes through App.applicationContext.
 */
package uk.valledor.nomify.config

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import uk.valledor.nomify.App

object Config {
    private const val FILENAME = "standard_config.json"
    private var mStandard: StandardConfig? = null

    /**
     * The first read loads the file (or the defaults) into mStandard, so later edits land on the
     * object that saveStandard writes.
     */
    var standard: StandardConfig
        get() {
            val s = mStandard
            return if (s == null) {
                load().also { mStandard = it }
            }else{
                s
            }
        }
        set(value) {
            mStandard = value
            save(value)
        }

    private val context: Context
        get() = App.applicationContext


    fun clear() {
        standard = StandardConfig.getDefault()
        // The setter has just written the defaults to disk, and this line deletes that file.
        // Memory keeps the defaults, and the next process start finds no file and falls back to
        // defaults again.
        File(context.filesDir, FILENAME).delete()
    }

    @OptIn(ExperimentalSerializationApi::class)
    private fun load(): StandardConfig {
        return try {
            val bytes = File(context.filesDir, FILENAME).readBytes()
            Cbor.decodeFromByteArray<StandardConfig>(bytes)
        } catch (e: Exception) {
            Log.e("@Config", "Error while loading config", e)
            StandardConfig.getDefault()
        }
    }

    @OptIn(ExperimentalSerializationApi::class)
    private fun save(config: StandardConfig) {
        val data = Cbor.encodeToByteArray(config)
        context.openFileOutput(FILENAME, Context.MODE_PRIVATE)
            .use {
                it.write(data)
            }
    }

    fun saveStandard() {
        // Does nothing until standard has been read or assigned, because until then no cached
        // object exists to write.
        val standard = mStandard
        if (standard != null) {
            save(standard)
        }
    }
}
