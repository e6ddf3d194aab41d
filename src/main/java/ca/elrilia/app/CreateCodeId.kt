package ca.elrilia.app

/** Create a code and return its id. */
internal suspend fun createCodeId(api: ChurchApi, kind: String, label: String): String =
    api.createCode(kind, label)
