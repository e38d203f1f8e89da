package expo.modules.systemsteps

/**
 * Calls read on args[0] as String, first flag true, second false.
 */
private suspend fun SystemStepsModule.readToday(args: Array<Any?>) =
  read(args[0] as String, true, false)
