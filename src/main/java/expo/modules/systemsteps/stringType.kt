package expo.modules.systemsteps

import kotlin.reflect.typeOf

/**
 * Returns the Kotlin reflection KType for non-nullable String.
 */
private inline fun stringType() = typeOf<String>()
