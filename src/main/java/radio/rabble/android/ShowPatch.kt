package radio.rabble.android

import radio.rabble.android.data.PublicHost

/**
 * Set of edits to apply to a show: title, description, category tags,
 * music mood, the live-music toggle and the host.
 */
data class ShowPatch(
    val title: String? = null,
    /** Marks [description] as changed, so a null description can be told
     * apart from leaving the field alone. */
    val descriptionSet: Boolean = false,
    val description: String? = null,
    /** Category tags; `null` leaves the existing list alone. */
    val tags: List<String>? = null,
    /** Same dual-flag pattern as `description`. */
    val musicMoodSet: Boolean = false,
    val musicMood: String? = null,
    val musicOnStageSet: Boolean = false,
    val musicOnStage: Boolean = false,
    val host: PublicHost? = null,
)
