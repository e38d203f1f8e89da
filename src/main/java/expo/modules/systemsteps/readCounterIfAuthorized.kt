package expo.modules.systemsteps

/**
 * Calls read on args[0] as String, first flag false, second true.
 */
private suspend fun SystemStepsModule.readCounterIfAuthorized(args: Array<Any?>) =
  read(args[0] as String, false, true)
