package fi.selbenix.maggio.library.model

/**
 * Global mutable state shared across the process; assigning replaces the whole map.
 */
object CurrentTabListHolder {
    // LinkedHashMap is used as it is a hash map, but also an ordering is maintained
    @JvmStatic
    var tabsConfiguration: Map<String, Array<TabConfiguration>> = LinkedHashMap()
}
