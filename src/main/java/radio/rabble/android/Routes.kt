package radio.rabble.android

/** Navigation routes. */
object Routes {
    const val HOME = "home"
    const val LOGIN = "login"
    const val ME = "me"
    /**
     * autoJoin is a query argument, so the route also matches when it is absent. show() always
     * fills it in, defaulting to false.
     */
    const val SHOW = "show/{id}?autoJoin={autoJoin}"

    /** Category page — the route carries the category tag. */
    const val STATION = "station/{tag}"

    /**
     * @param autoJoin whether the show screen should join on arrival.
     */
    fun show(id: String, autoJoin: Boolean = false) = "show/$id?autoJoin=$autoJoin"

    // The tag is URL-encoded so it can sit in a single route segment.
    fun station(tag: String) = "station/" + java.net.URLEncoder.encode(tag, "UTF-8")
}
