/*
 * Lowercase constants, so name() and valueOf() use exact lowercase text like google.
 */
package ro.garterel.auth.models;

public enum AuthProvider {
    internal,
    google,
    facebook
}
