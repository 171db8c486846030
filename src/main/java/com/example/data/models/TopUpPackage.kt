/*
 * Immutable top-up package: an id, a name and a price that defaults to 0.0.
 */
package com.example.data.models

data class TopUpPackage(
    val id: String = "",
    val name: String = "",
    val price: Double = 0.0
)
