package radio.rabble.android.ui

/** The speaker limit on stage and whether the host is a free host. */
public data class StageCap(
    public val limit: Int,
    public val isFreeHost: Boolean,
)
