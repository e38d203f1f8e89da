package expo.modules.systemsteps

import kotlin.reflect.typeOf

/**
 * Returns the Kotlin reflection KType for non-nullable Boolean.
 */
private inline fun booleanType() = typeOf<Boolean>()
