/*
 * Holds a figure's pose as plain mutable floats: body angles, head angles, wing spread and
 * flapping, sitting, crawling, walking and a clock. Other code reads and writes the fields
 * directly.
 */
package de.bralario.fabelblick

class ElfPose {
    var bodyYaw = 0f
    var pitch = 0f         // belly lean
    var roll = 0f          // flight bank
    var headYaw = 0f
    var headPitch = 0f
    var headRoll = 0f
    var flight = 0f        // wing spread
    var sit = 0f           // seated amount
    var flapPhase = 0f     // accumulated wing-flap angle
    var flutter = 0f       // resting wing shiver
    var drag = 0f          // crawl drag progress
    var walk = 0f          // walk amount
    var walkPhase = 0f     // accumulated walk cycle
    var sway = 0f          // walking hip sway
    var time = 0f          // clock time
}
