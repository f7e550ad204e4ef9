/*
 * Lists a class's member properties by reflection and drops extension properties, which have a
 * non-null extension receiver parameter.
 */
package reflect.util

import kotlin.reflect.KCallable
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.extensionReceiverParameter

fun <T : Any> KClass<T>.memberProperties() : Collection<KProperty1<T, *>> {
    // The extension check sees every member, functions included, before the type filter keeps only
    // properties.
    return members
            .filter(::isNotExtension)
            .filterIsInstance<KProperty1<T, *>>()
}

fun isExtension(callable: KCallable<*>) = callable.extensionReceiverParameter != null
fun isNotExtension(callable: KCallable<*>) = !isExtension(callable)
