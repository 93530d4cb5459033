/*
 * Holds one EntitlementsAlertsCoordinator for the whole process, created when the class loads and
 * returned by the getter on INSTANCE.
 */
package fi.selbenix.maggio.library.ui;

public final class EntitlementsAlertsCoordinatorHolder {

    public static final EntitlementsAlertsCoordinatorHolder INSTANCE = new EntitlementsAlertsCoordinatorHolder();
    public static final EntitlementsAlertsCoordinator entitlementsAlertsCoordinator = new EntitlementsAlertsCoordinator();

    public final EntitlementsAlertsCoordinator getEntitlementsAlertsCoordinator() {
        return entitlementsAlertsCoordinator;
    }
}
