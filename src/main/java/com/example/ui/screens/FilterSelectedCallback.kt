/*
 * Binds one filter to a callback as a no-argument action.
 */
package com.example.ui.screens

private class FilterSelectedCallback(
    private val onFilterSelected: (String) -> Unit,
    private val filter: String
) : () -> Unit {
    override fun invoke(): Unit = onFilterSelected(filter)
}
