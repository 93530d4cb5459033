/*
 * Lists two article close modes, each carrying a lowercase string value such as "close_button".
 */
package fi.selbenix.maggio.library.model;

public enum ArticleCloseMode {
    CLOSE_BUTTON("close_button"),
    SECTION_NAME("section_name");
    
    public final String value;

    ArticleCloseMode(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
