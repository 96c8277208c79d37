/*
 * Callbacks through which ServerUtils.load reports either theme results or an error message.
 */
package com.pelvero

interface Delegates {
    fun onSuccessful(downloads: Int, rating: Float, themes: List<ThemeData>)

    fun onError(message: String)
}
