/*
 * Spring Data queries over group membership rows: lists them by group or by username, and deletes
 * them by either or by the pair.
 */
package ro.garterel.auth.dal

import java.lang.Iterable

import org.springframework.data.repository.CrudRepository
import ro.garterel.auth.models.GroupMember

import scala.annotation.unused

trait GroupMembersRepository extends CrudRepository[GroupMember, String] {
  def findAllByGroupId(groupId: Long): Iterable[GroupMember]

  def findAllByUsername(username: String): Iterable[GroupMember]

  @unused
  def deleteAllByGroupId(groupId: Long): Unit

  def deleteAllByUsername(username: String): Unit

  /**
   * Removes one user's membership in a single group and leaves their other groups.
   */
  def deleteByUsernameAndGroupId(username: String, groupId: Long): Unit
}
