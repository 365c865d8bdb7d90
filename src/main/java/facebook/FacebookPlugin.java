/*
 * Stand-in for the Facebook plugin: sign-in services are not here. It is made and registered by
 * Game, which asks no more of it.
 */
package facebook;

public class FacebookPlugin {
}
