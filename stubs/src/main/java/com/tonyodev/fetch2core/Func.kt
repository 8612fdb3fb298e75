// Stand-in for Fetch2's callback type Func: called with the result of a Fetch call.
package com.tonyodev.fetch2core

fun interface Func<in R> {
    fun call(result: R)
}
