/*
 * The onError event's payload: a message for JavaScript.
 */
package expo.modules.stardomaingamegl

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class GameGlErrorEvent(@Field val message: String) : Record
