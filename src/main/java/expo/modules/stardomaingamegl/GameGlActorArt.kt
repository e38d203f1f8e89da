/*
 * Builds an ActorVisualKey by copying the matching descriptor fields one to one.
 */
package expo.modules.stardomaingamegl

internal fun ActorDescriptor.visualKey(): ActorVisualKey =
  ActorVisualKey(avatarUri = avatarUri, nickname = nickname, self = self, hidden = hidden, investedText = investedText)
