/*
 * Lists the two HTTP verbs that ApiUtility.send can dispatch.
 */
package games.h365.sdk.api;

public enum ApiMethod {
    GET,
    POST
}
