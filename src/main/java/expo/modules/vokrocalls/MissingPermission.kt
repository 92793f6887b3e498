package expo.modules.vokrocalls

import expo.modules.kotlin.exception.CodedException

/**
 * ERR_MISSING_PERMISSION is the error code the JS side receives.
 */
internal class MissingPermission(permission: String) : CodedException(
    "ERR_MISSING_PERMISSION",
    "Vokro needs the permission $permission",
    null
)
