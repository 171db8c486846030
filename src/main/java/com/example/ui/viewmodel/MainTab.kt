/*
 * Lists the five main tabs in declaration order.
 */
package com.example.ui.viewmodel

enum class MainTab { SHOP, PLAY, MATCHES, RESULT, PROFILE }
