package ca.elrilia.app

/** A typed failure from an account/sign-in call. */
class AccountException(val kind: AccountError) : Exception(kind.name)
