package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable

/** reference wrapper class for the method resolving to methods in other instances. */
private class AssetImageLookupAlt(private val access: AssetAccess) : (String) -> Drawable? {
    /**
     * Forwards the lookup to the asset access; a missing image yields null.
     */
    override fun invoke(name: String): Drawable? = access.image(name)
}
