package com.pelvero

interface Delegates {
    fun onSuccessful(downloads: Int, rating: Float, list: List<ThemeData>)

    fun onError(message: String)
}
