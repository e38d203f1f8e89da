/*
 * Stand-in for the list that Expo's autolinking generates: the app's own module classes.
 */
package expo.modules

import expo.modules.kotlin.modules.Module
import expo.modules.nativeappinstaller.NativeAppInstallerModule
import expo.modules.stardomainspine.StarDomainSpineModule
import expo.modules.stardomainspine.ChouQianSpineModule
import expo.modules.stardomainspine.DaTaoShengSpineModule
import expo.modules.stardomainspine.DtsStyle2SpineModule
import expo.modules.stardomainspine.GameCharacterSpineModule
import expo.modules.stardomaingamegl.StarDomainGameGlModule
import expo.modules.systemsteps.SystemStepsModule

/**
 * Only module classes are listed here; Expo's generated list also gives its packages through
 * getPackageList.
 */
object ExpoModulesPackageList {
  fun getModulesList(): List<Class<out Module>> = listOf(
    SystemStepsModule::class.java,
    NativeAppInstallerModule::class.java,
    StarDomainSpineModule::class.java,
    GameCharacterSpineModule::class.java,
    ChouQianSpineModule::class.java,
    DaTaoShengSpineModule::class.java,
    DtsStyle2SpineModule::class.java,
    StarDomainGameGlModule::class.java,
  )
}
