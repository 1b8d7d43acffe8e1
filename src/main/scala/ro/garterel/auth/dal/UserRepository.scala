/*
 * Generic over the concrete User subtype, so each user entity gets these lookups; username and
 * email match regardless of letter case, and a miss yields None.
 */
package ro.garterel.auth.dal

import org.springframework.data.jpa.repository.JpaRepository
import ro.garterel.auth.models.User

/**
  * JPA User Repository
  */
trait UserRepository[T <: User] extends JpaRepository[T, String] {
  def findByUsernameIgnoreCase(username: String): Option[T]

  def findByEmailIgnoreCase(email: String): Option[T]

  def deleteByUsernameIgnoreCase(username: String): Unit
}
