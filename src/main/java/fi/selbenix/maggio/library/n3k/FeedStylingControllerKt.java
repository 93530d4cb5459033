package fi.selbenix.maggio.library.n3k;

import androidx.transition.ViewGroupUtilsApi14;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt___ArraysKt;
import kotlin.collections.EmptyList;

public final class FeedStylingControllerKt {
    /**
     * Recursively collects Image items in order, descending into Styling children. Text, Rectangle
     * and Spacer contribute nothing, and any other subtype throws NoWhenBranchMatchedException.
     */
    public static final List<DisplayItem.Image> findDisplayItemImages(List<? extends DisplayItem> list) {
        ArrayList arrayList = new ArrayList();
        Iterator<? extends DisplayItem> it = list.iterator();
        while (it.hasNext()) {
            DisplayItem displayItem = it.next();
            List images = displayItem instanceof DisplayItem.Image ? ViewGroupUtilsApi14.listOf1(displayItem) : displayItem instanceof DisplayItem.Styling ? findDisplayItemImages(((DisplayItem.Styling) displayItem).getChildren()) : (displayItem instanceof DisplayItem.Text) || (displayItem instanceof DisplayItem.Rectangle) || (displayItem instanceof DisplayItem.Spacer) ? EmptyList.INSTANCE : null;
            if (images != null) {
                ArraysKt___ArraysKt.addAll(arrayList, images);
            } else {
                throw new NoWhenBranchMatchedException();
            }
        }
        return arrayList;
    }

    /**
     * Collects the images found in each article's positioned display item, keeping article order.
     */
    public static final List<DisplayItem.Image> findImages(List<PositionedArticle> list) {
        ArrayList arrayList = new ArrayList(ViewGroupUtilsApi14.collectionSizeOrDefault(list, 10));
        for (PositionedArticle positionedArticle : list) {
            arrayList.add(positionedArticle.getPositionedItem().getDisplayItem());
        }
        return findDisplayItemImages(arrayList);
    }
}
