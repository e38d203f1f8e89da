/*
 * The error payload that the GL Spine views (game characters, chou-qian, da-tao-sheng) send to
 * JavaScript: one message.
 */
package expo.modules.stardomainspine

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class DtsSpineErrorEvent(@Field val message: String) : Record
