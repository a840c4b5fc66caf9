/*
 * Gson exclusion strategy that skips every field annotated with FieldMarker and never skips a
 * whole class.
 */
package app.annotation

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

class AnnotatedFieldFilter : ExclusionStrategy {

    override fun shouldSkipField(f: FieldAttributes) = f.getAnnotation(FieldMarker::class.java) != null

    override fun shouldSkipClass(cls: Class<*>) = false
}
