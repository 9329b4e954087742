package com.sendbird.calls.internal.util

import java.math.BigInteger

/*
 * Arithmetic on stat values that may be missing. For plus and max a missing operand counts as
 * absent, so the other one is returned (null only when both are null). minus returns the receiver
 * when there is nothing to subtract. times and divide give null for a null receiver, and divide
 * gives null for a zero divisor.
 */

internal fun Int?.safePlus(other: Int?): Int? = if (this == null) other else if (other == null) this else this + other
internal fun Long?.safePlus(other: Long?): Long? = if (this == null) other else if (other == null) this else this + other
internal fun Double?.safePlus(other: Double?): Double? = if (this == null) other else if (other == null) this else this + other
internal fun BigInteger?.safePlus(other: BigInteger?): BigInteger? = if (this == null) other else if (other == null) this else this + other

internal fun Int?.safeMax(other: Int?): Int? = if (this == null) other else if (other == null) this else maxOf(this, other)
internal fun Long?.safeMax(other: Long?): Long? = if (this == null) other else if (other == null) this else maxOf(this, other)
internal fun Double?.safeMax(other: Double?): Double? = if (this == null) other else if (other == null) this else maxOf(this, other)
internal fun BigInteger?.safeMax(other: BigInteger?): BigInteger? = if (this == null) other else if (other == null) this else maxOf(this, other)

internal fun Int?.safeMinus(other: Int?): Int? = if (this == null) null else if (other == null) this else this - other
internal fun Long?.safeMinus(other: Long?): Long? = if (this == null) null else if (other == null) this else this - other

internal fun Int?.safeTimes(count: Int): Int? = this?.let { it * count }
internal fun Long?.safeTimes(count: Int): Long? = this?.let { it * count }
internal fun Double?.safeTimes(count: Int): Double? = this?.let { it * count }

internal fun Int?.safeDivide(count: Int): Int? = if (this == null || count == 0) null else this / count
internal fun Long?.safeDivide(count: Int): Long? = if (this == null || count == 0) null else this / count
internal fun Double?.safeDivide(count: Int): Double? = if (this == null || count == 0) null else this / count
