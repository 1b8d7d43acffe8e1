/*
 * Four confirmation kinds an account may need, from none to admin approval.
 */
package ro.garterel.auth.models;

public enum AuthConfirmation {
    NONE,
    EMAIL,
    PHONE,
    ADMIN_APPROVAL
}
