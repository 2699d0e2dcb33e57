/*
 * Registers a new company by POSTing an email and company name to "quick-register", authorised
 * with the app token and decoding a Boolean reply.
 */
package uk.valledor.nomify.network

import kotlinx.serialization.builtins.serializer
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.corenetwork.TokenType
import uk.valledor.nomify.App
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.models.internal.NetworkResult

class NetworkAccount(core: NetworkCore, path: String): NetworkEndpoint(core, path) {

    fun postNewCompany(email: String, companyName: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
        // The variant field is "staffleave" only for the STAFFLEAVE flavour and "nomify" for every
        // other flavour.
        request(
            Boolean.serializer(),
            "quick-register",
            listOf(
                "email" to email,
                "company" to companyName,
                "variant" to if (App.flavor == Flavor.STAFFLEAVE) "staffleave" else "nomify",
            ),
            null,
            HTTP.Method.POST,
            TokenType.APP,
            resultHandler
        )
    }
}
