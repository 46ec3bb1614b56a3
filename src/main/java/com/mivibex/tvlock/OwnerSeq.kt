package com.mivibex.tvlock

/**
 * يختار تسلسل المالك (owner) الأوّل من المرشّحين الذي يختلف عن تسلسل المستخدم
 * ولا يتداخل معه، وإلّا يُعيد "CLRCLRCL".
 */
fun makeDistinctOwner(userArrows: String): String {
    val candidates = listOf(
        "UUDDLLRR",
        "RRLLUUDD",
        "LLRRUUDD",
        "CLRUDLRC",
        "UUDDUUDD",
        "LRLRUDUD",
    )
    // Pick the first candidate that differs from the user sequence and does not overlap it.
    val safe = candidates.firstOrNull { it.isNotBlank() && it != userArrows &&
            !UnlockEngine.overlapping(userArrows, it) }
    // Used when every candidate is rejected.
    return safe ?: "CLRCLRCL"
}
