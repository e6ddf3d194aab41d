package ca.elrilia.app

/** A request failed. [unauthorized] means the session is gone — sign back in. */
class ChurchApiException(val unauthorized: Boolean, message: String) : Exception(message)
