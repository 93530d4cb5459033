package fi.selbenix.maggio.library.util

import java.io.File

fun File.toFileUrl(): String {
    val uri = this.toURI()
    return uri.scheme + "://" + uri.path
}
