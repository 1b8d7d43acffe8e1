/*
 * Spring Data repository for enable-account tokens keyed by UUID.
 */
package ro.garterel.auth.dal

import java.util.UUID

import org.springframework.data.repository.CrudRepository
import org.springframework.stereotype.Repository
import ro.garterel.auth.models.EnableAccountToken

/**
  * Enable token repository
  */
@Repository
private[auth] trait EnableAccountTokenRepository extends CrudRepository[EnableAccountToken, UUID] {
  /**
   * Derived query on the token string; None means no stored token matches.
   */
  def findByToken(token: String): Option[EnableAccountToken]
}
