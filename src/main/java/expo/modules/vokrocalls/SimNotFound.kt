/*
 * Error thrown when the chosen work SIM is no longer in the phone.
 */
package expo.modules.vokrocalls

import expo.modules.kotlin.exception.CodedException

internal class SimNotFound : CodedException(
    "ERR_SIM_NOT_FOUND",
    "The work SIM is not in this phone any more",
    null
)
