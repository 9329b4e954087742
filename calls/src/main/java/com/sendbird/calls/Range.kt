package com.sendbird.calls

/**
 * A null bound leaves that side open; every factory sets at least one bound, so both are never
 * null.
 */
class Range private constructor(
    internal val lowerBound: Long?,
    internal val upperBound: Long?
) {

    companion object {
        /*
         * Creates a range that includes values not greater than upperBound
         */
        @JvmStatic
        fun lessThanOrEqualTo(upperBound: Long): Range {
            return Range(null, upperBound)
        }

        /*
         * Creates a range that includes values not less than lowerBound
         */
        @JvmStatic
        fun greaterThanOrEqualTo(lowerBound: Long): Range {
            return Range(lowerBound, null)
        }

        /*
         * Creates a range that includes values from (lowerBound ~ upperBound)
         */
        @JvmStatic
        fun range(lowerBound: Long, upperBound: Long): Range {
            // Both bounds are stored exactly as passed.
            return Range(lowerBound, upperBound)
        }
    }

}
