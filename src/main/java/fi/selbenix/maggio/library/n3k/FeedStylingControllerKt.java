/*
 * Collects image display items from articles: findImages takes each article's positioned display
 * item, and findDisplayItemImages walks those items depth-first, descending into Styling children.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

public final class FeedStylingControllerKt {
    public static final List<DisplayItem.Image> findDisplayItemImages(List<? extends DisplayItem> list) {
        ArrayList arrayList = new ArrayList();
        Iterator<? extends DisplayItem> it = list.iterator();
        while (it.hasNext()) {
            DisplayItem displayItem = it.next();
            // Image yields itself and Styling recurses into its children. Text, Rectangle and
            // Spacer yield nothing. Any other subtype gives null and throws
            // NoWhenBranchMatchedException. Input order is kept, e.g. [Styling[Image A, Text],
            // Image B] gives [A, B].
            List images = displayItem instanceof DisplayItem.Image ? CollectionsKt.listOf(displayItem) : displayItem instanceof DisplayItem.Styling ? findDisplayItemImages(((DisplayItem.Styling) displayItem).getChildren()) : (displayItem instanceof DisplayItem.Text) || (displayItem instanceof DisplayItem.Rectangle) || (displayItem instanceof DisplayItem.Spacer) ? EmptyList.INSTANCE : null;
            if (images != null) {
                CollectionsKt.addAll(arrayList, images);
            } else {
                throw new NoWhenBranchMatchedException();
            }
        }
        return arrayList;
    }

    public static final List<DisplayItem.Image> findImages(List<PositionedArticle> list) {
        // The capacity is the list's size, with one display item collected per article.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (PositionedArticle positionedArticle : list) {
            arrayList.add(positionedArticle.getPositionedItem().getDisplayItem());
        }
        return findDisplayItemImages(arrayList);
    }
}
