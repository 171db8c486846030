/*
 * Plain record for a category, holding its id, name, image and rules text.
 */
package com.example.data.models

data class Category(
    val id: String = "",
    val name: String = "",
    val img: String = "",
    val rules: String = ""
)
