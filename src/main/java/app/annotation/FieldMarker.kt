/*
 * Runtime-retained field annotation that AnnotatedFieldFilter reads to leave fields out of Gson.
 */
package app.annotation

@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class FieldMarker
