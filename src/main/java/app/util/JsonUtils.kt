/*
 * Holds one Gson that skips whatever AnnotatedFieldFilter excludes; ApiProvider's Retrofit
 * converter uses the same instance.
 */
package app.util

import app.annotation.AnnotatedFieldFilter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type

object JsonUtils {
    val gson: Gson = GsonBuilder().setExclusionStrategies(AnnotatedFieldFilter()).create()

    fun <T> fromJson(json: String, cls: Class<T>): T = gson.fromJson(json, cls)

    fun <T> fromJson(json: String, type: Type): T = gson.fromJson(json, type)

    fun toJson(value: Any?): String = gson.toJson(value)

    /**
     * Converts through a JSON tree rather than a string, for example a Map into a typed class.
     */
    fun <T> convert(value: Any?, cls: Class<T>): T = gson.fromJson(gson.toJsonTree(value), cls)
}
