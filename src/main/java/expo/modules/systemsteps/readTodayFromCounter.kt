package expo.modules.systemsteps

/**
 * Calls read on args[0] cast to String, with both flags true.
 */
private suspend fun SystemStepsModule.readTodayFromCounter(args: Array<Any?>) =
  read(args[0] as String, true, true)
