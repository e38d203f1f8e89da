package expo.modules.systemsteps

/**
 * Calls read on args[0] cast to String, with both flags false.
 */
private suspend fun SystemStepsModule.readTodayIfAuthorized(args: Array<Any?>) =
  read(args[0] as String, false, false)
