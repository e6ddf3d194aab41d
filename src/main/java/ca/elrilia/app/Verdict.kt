package ca.elrilia.app

/**
 * The outcome of checking a scanned code: either a [Genuine] church, or a [NotGenuine]
 * verdict that carries its reason.
 */
sealed interface Verdict {

    /** A code we trust: the church's identity, and the link it vouches for. */
    data class Genuine(
        val church: Church,
        val word: String,
        /** The church's chosen name for this kind of gift. */
        val label: String,
        /** The giving URL to open. */
        val giveUrl: String,
    ) : Verdict

    /** Nothing is resolved; only the reason is given. */
    data class NotGenuine(val reason: Reason) : Verdict

    /**
     * Why a code was rejected. Each key is the entry's name in snake_case, and each explanation is
     * a plain sentence addressed to the person who scanned.
     */
    enum class Reason(val key: String, val explanation: String) {
        NotOurSite(
            "not_our_site",
            "This code sends money to a different website, not Elrilia.",
        ),
        NotALink(
            "not_a_link",
            "This isn't a giving code.",
        ),
        /**
         * One reason covers both an altered code and one its owner switched off, without saying
         * which.
         */
        ForgedOrRevoked(
            "forged_or_revoked",
            "This code was changed, or its owner switched it off.",
        ),
        ChurchNotOpen(
            "church_not_open",
            "This place isn't taking online gifts right now.",
        ),
        /** The screen code is no longer valid. */
        Expired(
            "expired",
            "This screen code has expired. Scan the screen again.",
        ),
    }
}
