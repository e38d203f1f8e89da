package expo.modules.systemsteps

/**
 * Opens permission settings with args[0] cast to Boolean, and returns Unit.
 */
private suspend fun SystemStepsModule.openPermissionSettingsFromArgs(args: Array<Any?>) {
  openPermissionSettings(args[0] as Boolean)
}
