package radio.rabble.android.ui

/** The four moments the signal mark can be in. */
public enum class SignalMoment {
    /**
     * Adding a moment breaks every exhaustive when over this enum until it is handled.
     */
    Quiet,

    Out,

    In,

    Reverse,
}
