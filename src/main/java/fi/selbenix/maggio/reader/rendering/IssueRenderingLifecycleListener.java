/*
 * RuleEngine calls these while holding its lock, and it may send one issue's begin repeatedly.
 */
package fi.selbenix.maggio.reader.rendering;

/**
 * Told by the rule engine when an issue starts and stops being rendered.
 */
public interface IssueRenderingLifecycleListener {
    void issueRenderingContextDidBeginForIssue(String issueID);
    void issueRenderingContextDidEndForIssue(String issueID);
}
