/*
 * Stand-in for Expo's CSS props decorator. The CSS props (borders, shadows, background) are drawn
 * by React Native's view manager, which is not here; the definition only records that it takes them.
 */
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.modules.ViewDefinitionBuilder

@Suppress("FunctionName")
fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() {
  definition.cssProps = true
}
