package expo.modules.systemsteps

/**
 * Reports access status by calling accessStatus with its flag false.
 */
private suspend fun SystemStepsModule.getStatus() = accessStatus(false)
