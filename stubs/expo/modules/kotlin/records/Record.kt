/*
 * Stand-in for Expo's records: a Record's @Field properties become a JavaScript object.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
