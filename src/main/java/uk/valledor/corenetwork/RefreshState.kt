package uk.valledor.corenetwork

import java.util.Date

/**
 * Process-wide refresh bookkeeping per token type. Callers queue completions while a refresh runs,
 * and all of them receive the one resulting token.
 */
internal object RefreshState {
    private var states: MutableMap<TokenType, State> = mutableMapOf(
        TokenType.APP to State(isRefreshing = false),
        TokenType.USER to State(isRefreshing = false)
    )

    private var refreshCompletions: Map<TokenType, MutableList<(AccessToken?) -> Unit>> = mapOf(
        TokenType.APP to mutableListOf(),
        TokenType.USER to mutableListOf()
    )

    private data class State(val isRefreshing: Boolean) {
        // Set when the State is created, so every start, end or abort restarts the one-minute
        // clock.
        val date: Date = Date()

        // A refreshing state older than one minute is treated as stale
        val isValid: Boolean get() = (Date().time - date.time) < 60000L
    }

    @Synchronized
    fun addCompletion(type: TokenType, completion: (AccessToken?) -> Unit) {
        refreshCompletions.getValue(type).add(completion)
    }

    /**
     * Drops queued completions without calling them.
     */
    fun cancelCompletions(type: TokenType) {
        refreshCompletions.getValue(type).clear()
    }

    /**
     * The refresh counts as ended and its queue is emptied before the completions run, so one that
     * asks for a token again, or one queued meanwhile on another thread, waits for a new refresh.
     */
    fun refreshEnded(type: TokenType, token: AccessToken?) {
        states[type] = State(isRefreshing = false)
        val completions = synchronized(this) {
            refreshCompletions.getValue(type).toList().also { refreshCompletions.getValue(type).clear() }
        }
        completions.forEach { it(token) }
    }

    fun refreshStarted(type: TokenType) {
        states[type] = State(isRefreshing = true)
    }

    fun refreshAborted(type: TokenType) {
        states[type] = State(isRefreshing = false)
    }


    fun isRefreshing(type: TokenType): Boolean {
        val state = states.getValue(type)
        // A refresh older than 60 s counts as finished, so a stuck refresh can't block new ones
        // forever.
        return state.isValid && state.isRefreshing
    }
}
