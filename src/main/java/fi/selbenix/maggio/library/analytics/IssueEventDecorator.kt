/*
 * Copies an issue's name, product tag, product name and guid onto the event as attributes, then
 * returns that same event so calls can be chained.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event

object IssueEventDecorator {
    @JvmStatic
    fun decorate(event: Event, issueAnalyticsInformation: IssueAnalyticsInformation): Event {
        event.setAttribute("IssueName", issueAnalyticsInformation.name)
        event.setAttribute("ProductTag", issueAnalyticsInformation.productTag)
        event.setAttribute("ProductName", issueAnalyticsInformation.productName)
        event.setAttribute("IssueGuid", issueAnalyticsInformation.issueUuid)
        return event
    }
}
