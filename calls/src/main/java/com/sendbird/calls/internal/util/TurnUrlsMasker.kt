package com.sendbird.calls.internal.util

import kotlin.text.MatchResult

/**
 * Rebuilds the matched turn_urls array with every quoted entry replaced by "*".
 */
internal object TurnUrlsMasker : (MatchResult) -> CharSequence {

    override fun invoke(match: MatchResult): CharSequence {
        // Each quoted entry becomes "*", so "a","b" turns into "*","*"; commas stay.
        val turnUrls = match.groupValues[1].replace("\"[^\"]*\"".toRegex(), "\"*\"")
        return "\"turn_urls\":[$turnUrls]"
    }
}
