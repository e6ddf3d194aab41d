package ca.elrilia.stub

/** The stand-in server's paths for WhatsApp, played plainly (WhatsApp itself is an outside service) (issue 16). */
object WhatsAppArea : Area() {
    init {
    }
}
