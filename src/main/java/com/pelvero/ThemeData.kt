/*
 * One catalogue theme entry. cover holds its urlThumb, and time orders the list newest first.
 */
package com.pelvero

data class ThemeData(
    val pname: String,
    val name: String,
    val cover: String,
    val downloads: Int = 500,
    val time: Long = System.currentTimeMillis(),
    val tags: List<String> = listOf(),
    val rating: Float = 4.9f
)
