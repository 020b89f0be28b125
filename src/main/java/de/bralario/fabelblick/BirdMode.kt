/*
 * Three-valued mode: NONE plus two bird states, FLYING and PERCHED.
 */
package de.bralario.fabelblick

enum class BirdMode { NONE, FLYING, PERCHED }
