/*
 * Four account states: active, two pending confirmation stages, and disabled.
 */
package ro.garterel.auth.models;

public enum UserStatus {
    ACTIVE,
    PENDING_EMAIL_CONFIRMATION,
    PENDING_ADMIN_APPROVAL,
    DISABLED
}
