package fi.selbenix.maggio.reader.crosswords

import com.google.gson.annotations.SerializedName

/**
 * The crosswords of one page, parsed by Gson from the "feat" object of the page's content data.
 */
class CrosswordsPageModel(
    @SerializedName("crosswords") val crosswords: ArrayList<CrosswordsModel>
)
