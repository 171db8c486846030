/*
 * An empty class with no members or behavior of its own.
 */
package com.example.ui.screens

class `ParticleData$$ExternalSyntheticBackport0`
