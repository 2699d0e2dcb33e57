package uk.valledor.corenetwork

/**
 * A value stored under one key string can be read back only with that exact string.
 */
private const val TOKEN_KEY = "API_ACCESS_TOKEN"
