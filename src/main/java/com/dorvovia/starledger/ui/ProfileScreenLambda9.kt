/*
 * Holds eight captured arguments and, when invoked with a Composer and an Int, calls
 * profileScreenR8Lambda with all of them in the same order.
 */
package com.dorvovia.starledger.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

/** Wrapper adapting profileScreenR8Lambda to Function2. */
class ProfileScreenLambda9(
    private val arg0: String,
    private val arg1: String,
    private val arg2: String,
    private val arg3: Boolean,
    private val arg4: Boolean,
    private val arg5: (Boolean) -> Unit,
    private val arg6: Int,
    private val arg7: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The captured values stay fixed across calls; only c and f change.
     */
    override fun invoke(c: Composer, f: Int) {
        profileScreenR8Lambda(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, c, f)
    }
}
