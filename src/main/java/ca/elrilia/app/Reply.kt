package ca.elrilia.app

/**
 * Pairs a status code with body text.
 */
internal class Reply(val status: Int, val body: String)
