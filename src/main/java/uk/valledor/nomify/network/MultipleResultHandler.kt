/*
 * Gathers several network callbacks into one final result. Each generated handler raises the
 * expected count, then runs its own callback before reporting to handleResponse, which tallies
 * errors and joins their messages. All handlers must be generated before any response arrives, or
 * the final handler fires early.
 */
package uk.valledor.nomify.network

import uk.valledor.nomify.models.internal.NetworkResult

class MultipleResultHandler(var finalResultHandler: ((NetworkResult<Boolean>) -> Unit)?) {
    private var errorMessage: String? = null
    private var errors = 0
    private var returns = 0
    private var returnsExpected = 0

    fun <T> generateResultHandler(from: ((NetworkResult<T>) -> Unit)): (NetworkResult<T>) ->Unit {
        returnsExpected++
        return {
            from(it)
            this.handleResponse(it)
        }
    }

    fun <T> generateResultHandler() : (NetworkResult<T>) -> Unit {
        return this.generateResultHandler<T> {}
    }

    internal fun <T> handleResponse(response: NetworkResult<T>) {
        returns++

        if (!response.isSuccess) {
            errors++
            val error = response.error
            if (error != null) {
                if (errorMessage == null) {
                    errorMessage = ""
                }

                errorMessage += error
                errorMessage += "\n"
            }
        }

        // With three handlers, the third response fires the final result. Clearing the handler
        // afterwards makes any later responses silent.
        if (returns >= returnsExpected) {
            val result = NetworkResult<Boolean>(errors == 0, errorMessage?.trim())
            finalResultHandler?.invoke(result)
            finalResultHandler = null
        }
    }
}
