package ca.elrilia.app

/** Why a sign-in / reset / account call didn't go through. */
enum class AccountError {
    /**
     * Renaming an entry changes the message AccountException carries, since it uses the name.
     */
    TooMany,
    Invalid,
    Expired,
    Unauthorized,
    Network,
    Current,
    Weak,
}
