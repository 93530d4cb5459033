/*
 * Both the name and the result may be null.
 */
package fi.selbenix.maggio.library.model

/**
 * Looks up a tab group's configuration by the group's name.
 */
interface TabGroupConfigProvider {
    fun getGroupConfig(name: String?): TabGroupConfig?
}
