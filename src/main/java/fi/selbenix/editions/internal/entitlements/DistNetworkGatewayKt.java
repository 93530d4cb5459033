/*
 * Holds a single string constant naming an HTTP request header.
 */
package fi.selbenix.editions.internal.entitlements;

public final class DistNetworkGatewayKt {

    public static final String MAGGIO_TOKEN_HEADER = "X-MAGGIO-TOKEN";

}
