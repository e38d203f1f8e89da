/*
 * The payload of StarDomainSpineView's onError event: the failure's message.
 */
package expo.modules.stardomainspine

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class SpineErrorEvent(
  @Field val message: String
) : Record
