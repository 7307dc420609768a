package app.json

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Carries a full generic type (e.g. `Map<String, List<Foo>>`) to [JsonParser]. Made by subclassing:
 * `object : TypeDescriptor<Foo>() {}` (or `new TypeDescriptor<Foo>(){}` in Java).
 */
abstract class TypeDescriptor<T> protected constructor() {
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}

/** The type token, under the name some callers use for it. */
typealias TypeToken<T> = TypeDescriptor<T>
