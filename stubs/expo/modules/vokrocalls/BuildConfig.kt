// Stand-in for the class Android's build generates for this library; Maven doesn't make it.
package expo.modules.vokrocalls

object BuildConfig {
  const val VERSION_CODE = 1
}
