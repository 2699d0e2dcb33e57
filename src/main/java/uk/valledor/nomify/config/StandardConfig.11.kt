package uk.valledor.nomify.config

import kotlinx.serialization.Serializable

@Serializable
class StandardConfig {

    @Serializable
    class Holiday {
        /**
         * Having no initializer, this field is required when decoding, as are start and rollover.
         */
        private lateinit var permissions: Permissions

        private lateinit var start: Start

        @Serializable
        data class Start(var month: Int)

        private lateinit var rollover: Rollover

        @Serializable
        data class Rollover(var max: Int)

        /**
         * When decoding, edit, delete and create must be present, while book and settings default
         * to false.
         */
        @Serializable
        data class Permissions(
            var edit: Boolean,
            var delete: Boolean,
            var create: Boolean,
            var book: Boolean = false,
            var settings: Boolean = false
        )
    }
}
