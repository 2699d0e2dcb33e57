package uk.valledor.nomify.config

import kotlinx.serialization.Serializable

/**
 * No top-level field has a default, so decoding fails if any of these keys is missing.
 */
@Serializable
data class StandardConfig(
    val holiday: Holiday,
    val workingDays: WorkingDays,
    val dates: Dates,
    val npd: Npd,
    val hasPayroll: Boolean
){
    /**
     * Keys with defaults may be missing from serialized input; decoding fills them in, so rollover
     * becomes Rollover(0).
     */
    @Serializable
    data class Holiday(
        var isActive: Boolean,
        var permissions: Permissions,
        var entitlement: Entitlement,
        var start: Start,
        var requiresCancelApproval: Boolean = true,
        var toil: Boolean = true,
        var planner: Boolean = true,
        var allowOverbooking: Boolean = false,
        var managerCanApprove: Boolean = false,
        var export: Boolean = false,
        var rollover: Rollover = Rollover(0),
        var customLeaveTypes: Boolean = false
    ) {
        @Serializable
        data class Entitlement(
            var min: Int,
            var max: Int
        )
    }
}
