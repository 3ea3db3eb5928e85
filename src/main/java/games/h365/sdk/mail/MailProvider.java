/*
 * Empty class with no fields or methods.
 */
package games.h365.sdk.mail;

public class MailProvider {
}
