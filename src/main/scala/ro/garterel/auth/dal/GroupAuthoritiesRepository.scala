/*
 * Spring Data queries over group-authority links: reads them by authority, by one group id or by
 * many, and deletes them by group, by authority or by both.
 */
package ro.garterel.auth.dal

import java.lang.Iterable
import java.util

import org.springframework.data.repository.CrudRepository
import ro.garterel.auth.models.GroupAuthority

import scala.annotation.unused

trait GroupAuthoritiesRepository extends CrudRepository[GroupAuthority, String] {
  @unused
  def findAllByAuthority(authority: String): Iterable[GroupAuthority]

  def findAllByGroupId(group: Long): Iterable[GroupAuthority]

  def findAllByGroupIdIn(groups: util.Collection[Long]): Iterable[GroupAuthority]

  /**
   * A derived delete loads the matching rows and removes each one, so it needs a running
   * transaction.
   */
  def deleteGroupAuthoritiesByGroupIdAndAuthority(group: Long, authority: String): Unit

  @unused
  def deleteGroupAuthoritiesByAuthority(authority: String): Unit

  @unused
  def deleteGroupAuthoritiesByGroupId(group: Long): Unit
}
