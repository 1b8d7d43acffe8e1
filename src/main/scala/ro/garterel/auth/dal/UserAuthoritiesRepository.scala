/*
 * JPA repository for per-user authority rows, queried by username or authority and bulk-deleted by
 * either.
 */
package ro.garterel.auth.dal

import java.lang.Iterable

import org.springframework.data.jpa.repository.JpaRepository
import ro.garterel.auth.models.UserAuthority

import scala.annotation.unused

trait UserAuthoritiesRepository extends JpaRepository[UserAuthority, String] {
  def findUserAuthoritiesByUsername(username: String): Iterable[UserAuthority]

  @unused
  def findUserAuthoritiesByAuthority(authority: String): Iterable[UserAuthority]

  @unused
  def deleteAllByAuthority(authority: String): Unit

  /**
   * Derived delete: loads all of the user's authority rows and removes each one.
   */
  def deleteAllByUsername(username: String): Unit
}
