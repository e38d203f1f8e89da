package expo.modules.systemsteps

/**
 * Calls requestAccess with args[0] and args[1], each cast to Boolean.
 */
private suspend fun SystemStepsModule.requestAccessFromArgs(args: Array<Any?>) =
  requestAccess(args[0] as Boolean, args[1] as Boolean)
