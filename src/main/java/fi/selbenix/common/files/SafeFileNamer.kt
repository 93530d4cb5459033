/*
 * A single stateless helper that turns a URL into one path component.
 */
package fi.selbenix.common.files

import fi.selbenix.common.Helpers

/**
 * Names files and folders after URLs.
 */
object SafeFileNamer {
  private const val MAX_READABLE_LENGTH = 100

  /**
   * The same URL always gives the same name, and different URLs give different names. The name
   * starts with the URL's last path segment (characters outside letters, digits, '.', '_' and '-'
   * replaced by '_'), followed by '-' and the SHA-256 of the whole URL, e.g.
   * "https://host.example/feeds/local" gives "local-<64 hex digits>".
   */
  fun uniqueFileSystemSafePathComponentFromUrl(url: String): String {
    val path = url.substringBefore('#').substringBefore('?').trimEnd('/')
    val readable = path.substringAfterLast('/')
      .replace(Regex("[^A-Za-z0-9._-]"), "_")
      .take(MAX_READABLE_LENGTH)
      .trimStart('.')
    return readable + "-" + Helpers.sha256Hash(url)
  }
}
