/*
 * Holds one FrontSectionChangeNotifier for the whole process, created when the class loads and
 * handed out by the getter.
 */
package fi.selbenix.maggio.library.ui;

public final class FrontSectionChangeNotifierHolder {

    public static final FrontSectionChangeNotifierHolder INSTANCE = new FrontSectionChangeNotifierHolder();
    public static final FrontSectionChangeNotifier frontSectionChangeNotifier = new FrontSectionChangeNotifier();

    public final FrontSectionChangeNotifier getFrontSectionChangeNotifier() {
        return frontSectionChangeNotifier;
    }
}
