package ca.elrilia.app

/**
 * Visible only within this file; pairs a status code with body text.
 */
private class Reply(val status: Int, val body: String)
