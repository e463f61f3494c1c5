package radio.rabble.android.ui

import radio.rabble.android.data.Show

/** The show list grouped into the Home discovery sections. */
data class HomeSections(
    val forYou: List<Show>,
    val onAir: List<Show>,
    val popular: List<Show>,
    val anyLive: Boolean
)
