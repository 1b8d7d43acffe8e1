/*
 * Package-private store for password reset tokens keyed by UUID; findByToken gives None when no
 * row holds that string.
 */
package ro.garterel.auth.dal

import java.util.UUID

import org.springframework.data.repository.CrudRepository
import ro.garterel.auth.models.PasswordResetToken

/**
  * Reset password token repository
  */
private[auth] trait PasswordResetTokenRepository extends CrudRepository[PasswordResetToken, UUID] {
  def findByToken(token: String): Option[PasswordResetToken]
}
