/*
 * Gives callers their own set of HTTP verbs and converts each one to the Fuel library's Method.
 * Because the conversion is internal, Fuel types stay out of the public API.
 */
package uk.valledor.corenetwork

class HTTP {
    enum class Method {
        GET,
        HEAD,
        POST,
        PUT,
        DELETE,
        OPTIONS,
        TRACE,
        PATCH,
        ;

        /**
         * The when lists every constant with no else branch, so adding a verb won't compile until
         * it is mapped here.
         */
        internal fun toFuel(): com.github.kittinunf.fuel.core.Method {
            return when (this) {
                GET -> com.github.kittinunf.fuel.core.Method.GET
                HEAD -> com.github.kittinunf.fuel.core.Method.HEAD
                POST -> com.github.kittinunf.fuel.core.Method.POST
                PUT -> com.github.kittinunf.fuel.core.Method.PUT
                DELETE -> com.github.kittinunf.fuel.core.Method.DELETE
                OPTIONS -> com.github.kittinunf.fuel.core.Method.OPTIONS
                TRACE -> com.github.kittinunf.fuel.core.Method.TRACE
                PATCH -> com.github.kittinunf.fuel.core.Method.PATCH
            }
        }
    }
}
