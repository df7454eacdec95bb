/*
 * Pairs a distance value with its time, kept as text.
 */
package com.alberia.marathon.entity

class TimeDistance(var distance: Double, var time: String)
