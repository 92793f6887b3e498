package expo.modules.vokrocalls

import android.content.Context
import java.io.File

/**
 * The local index of the leads' phone numbers, so a new number can be told from a lead while the
 * app's JS isn't running. It is built in three steps, beside the index in use, and replaces it when
 * finished.
 */
object LeadLookup {
  private const val FILE = "vokro_lead_index.txt"

  private var building = mutableSetOf<String>()

  @Volatile
  private var index: Set<String>? = null

  // Numbers match on their last ten digits, so one number in two forms is one entry.
  fun digitsOf(number: String) = number.filter(Char::isDigit).takeLast(10)

  fun startBuild(context: Context) {
    building = mutableSetOf()
  }

  // Each row is a contact whose first entry is its phone number.
  fun addContacts(rows: List<List<String>>) {
    rows.mapNotNullTo(building) { row -> row.firstOrNull()?.let(::digitsOf)?.takeIf { it.isNotEmpty() } }
  }

  fun finishBuild(context: Context): Int {
    val built = building
    building = mutableSetOf()
    val next = File(context.filesDir, "$FILE.new")
    next.writeText(built.joinToString("\n"))
    next.renameTo(File(context.filesDir, FILE))
    index = built
    return built.size
  }

  fun contains(context: Context, number: String): Boolean {
    val known = index ?: File(context.filesDir, FILE).takeIf { it.exists() }
      ?.readLines()?.toSet().orEmpty().also { index = it }
    return digitsOf(number) in known
  }
}
