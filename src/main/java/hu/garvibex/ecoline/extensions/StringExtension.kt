package hu.garvibex.ecoline.extensions

/**
 * Six pairs of hex digits joined by ':' or '-' (the same separator throughout), in either case,
 * e.g. AA:BB:CC:DD:EE:FF or aa-bb-cc-dd-ee-ff. Surrounding whitespace is not accepted.
 */
private val MAC_ADDRESS_REGEX = Regex("^[0-9A-Fa-f]{2}([:-])[0-9A-Fa-f]{2}(\\1[0-9A-Fa-f]{2}){4}$")

fun String.isCorrectMacAddress(): Boolean {
    return MAC_ADDRESS_REGEX.matches(this)
}
