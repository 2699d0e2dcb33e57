package uk.valledor.nomify.models.internal

/**
 * isSuccess ignores error, so a present result still succeeds when error is set.
 */
data class NetworkResult<T>(val result: T?, val error: String?){
    // The names some callers read; stored values, so a null check on them smart-casts
    val response: T? = result
    val errorText: String? = error

    // A Boolean result is its own success flag; anything else succeeds when present
    val isSuccess: Boolean
        get() = if(result is Boolean){
            result
        }else{
            result != null
        }
}
