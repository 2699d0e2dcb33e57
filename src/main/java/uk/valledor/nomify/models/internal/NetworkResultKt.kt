package uk.valledor.nomify.models.internal

/**
 * The function form of isSuccess, for callers that call it.
 */
fun NetworkResult<*>.isSuccess(): Boolean = isSuccess
