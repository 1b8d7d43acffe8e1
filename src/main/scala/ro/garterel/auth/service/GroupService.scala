/*
 * Implements Spring Security's GroupManager over JPA-style repositories for groups, their
 * authorities and their members. Most operations that take a name resolve it through getGroup
 * first, so an unknown name raises GroupNotFoundException before any write happens. Duplicate
 * memberships or authorities are detected only when a save hits a DataIntegrityViolationException,
 * which is turned into HTTP 409. Overloads taking an id or a Group skip the name lookup, and
 * Group-based operations rely on that entity already having its id.
 */
package ro.garterel.auth.service

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.dao.DataIntegrityViolationException
import org.springframework.http.HttpStatus
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.provisioning.GroupManager
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.server.ResponseStatusException
import ro.garterel.auth.dal.{GroupAuthoritiesRepository, GroupMembersRepository, GroupRepository, UserRepository}
import ro.garterel.auth.exception.{GroupIdNotFoundException, GroupNotFoundException}
import ro.garterel.auth.models._

import java.util
import scala.annotation.unused
import scala.compat.java8.OptionConverters.RichOptionalGeneric
import scala.jdk.CollectionConverters.{IterableHasAsScala, SeqHasAsJava}

@Service
class GroupService(@Autowired val groupRepository : GroupRepository,
                   @Autowired val groupAuthoritiesRepository: GroupAuthoritiesRepository,
                   @Autowired val groupMembersRepository: GroupMembersRepository,
                   @Autowired val userRepository: UserRepository[User]) extends GroupManager {

  @unused
  def createGroup(group: Group): Group = groupRepository.save(group)

  /**
   * Each authority is attached to the new group's collection before the one save of the group.
   */
  override def createGroup(groupName: String, authorities: util.List[GrantedAuthority]): Unit = {
    val group = Group(groupName)
    authorities.forEach(authority => group.authorities.add(GroupAuthority(group, authority.getAuthority)))
    groupRepository.save(group)
  }

  /**
   * The conflict check runs before the lookup, so renaming "a" to "a" fails with 409 because "a"
   * already exists. A missing old name fails only after that check.
   */
  override def renameGroup(oldName: String, newName: String): Unit = {
    groupRepository.findByGroupName(newName).asScala match {
      case Some(v) => throw new ResponseStatusException(HttpStatus.CONFLICT,"Group already exist")
      case None =>
    }
    val group = getGroup(oldName)
    group.groupName = newName
    updateGroup(group)
  }

  def updateGroup(group: Group): Group = groupRepository.save(group)

  /**
   * Used by every name-based operation, so unknown names surface as GroupNotFoundException rather
   * than as null.
   */
  def getGroup(name: String): Group =
    groupRepository.findByGroupName(name).asScala
      .getOrElse(throw GroupNotFoundException(name))

  @unused
  def getGroup(id: Long): Group = groupRepository.findById(id)
    .orElseThrow(() => GroupIdNotFoundException(id))

  @unused
  def findGroups(): java.lang.Iterable[Group] = groupRepository.findAll()

  /**
   * Returns only the names, in the order the repository returns the groups.
   */
  override def findAllGroups(): util.List[String] = groupRepository.findAll().asScala
    .map(group => group.groupName).toList.asJava

  @unused
  @Transactional
  def deleteAllGroups(): Unit = groupRepository.deleteAll()

  /**
   * The lookup makes deleting an unknown group throw instead of silently doing nothing.
   */
  @Transactional
  def deleteGroup(groupName: String): Unit = groupRepository.delete(getGroup(groupName))

  def findAllGroupsWithUser(username: String): List[Group] = groupMembersRepository.findAllByUsername(username)
    .asScala.map(member => member.group).toList

  override def findUsersInGroup(groupName: String): util.List[String] = {
    val group = getGroup(groupName)
    groupMembersRepository.findAllByGroupId(group.id).asScala.map(member => member.username).toList.asJava
  }

  /**
   * The user must exist, matched case-insensitively. The membership row stores the username
   * exactly as passed, and a second save for the same pair is reported as 409 only if the database
   * rejects it.
   */
  override def addUserToGroup(username: String, groupName: String): Unit = {
    userRepository.findByUsernameIgnoreCase(username) match {
      case Some(user) =>
        println(user.username)
      case None =>
        throw new ResponseStatusException(HttpStatus.NOT_FOUND,"User not found")
    }
    val group = getGroup(groupName)
    try {
      groupMembersRepository.save(GroupMember(group, username))
    }
    catch {
      case _: DataIntegrityViolationException =>
        throw new ResponseStatusException(HttpStatus.CONFLICT,s"User $username already exists in group ${group.groupName}")
    }
  }

  @Transactional
  override def removeUserFromGroup(username: String, group: String): Unit = {
    val gr = getGroup(group)
    groupMembersRepository.deleteByUsernameAndGroupId(username, gr.id)
  }

  @Transactional
  @unused
  def removeUserFromGroup(username: String, group: Long): Unit =
    groupMembersRepository.deleteByUsernameAndGroupId(username, group)

  @Transactional
  @unused
  def removeUserFromGroup(username: String, group: Group): Unit =
    groupMembersRepository.deleteByUsernameAndGroupId(username, group.id)

  /**
   * Each stored authority string becomes a SimpleGrantedAuthority. The cast widens the element
   * type so the result fits util.List[GrantedAuthority]. An id with no rows yields an empty list.
   */
  def findGroupAuthorities(groupId: Long): util.List[GrantedAuthority] = groupAuthoritiesRepository
    .findAllByGroupId(groupId).asScala
    .map(auth => new SimpleGrantedAuthority(auth.authority).asInstanceOf[GrantedAuthority]).toList.asJava

  @unused
  def findGroupAuthorities(group: Group): util.List[GrantedAuthority] = findGroupAuthorities(group.id)

  override def findGroupAuthorities(groupName: String): util.List[GrantedAuthority] = {
    val group = getGroup(groupName)
    findGroupAuthorities(group.id)
  }

  /**
   * Builds the authority row by hand and saves it directly, so the group's own authorities
   * collection is not updated in memory.
   */
  def addGroupAuthority(group: Group, grantedAuthority: GrantedAuthority): Unit = {
    val ga = new GroupAuthority
    ga.authority = grantedAuthority.getAuthority
    ga.group = group
    try {
      groupAuthoritiesRepository.save(ga)
    } catch {
      case _: DataIntegrityViolationException =>
        throw new ResponseStatusException(HttpStatus.CONFLICT,s"Authority ${ga.authority} already exists for group ${ga.group.groupName}")
    }
  }

  /**
   * Resolves through the id-based getGroup, so an unknown id raises GroupIdNotFoundException.
   */
  @unused
  def addGroupAuthority(groupId: Long, grantedAuthority: GrantedAuthority): Unit = {
    val group = getGroup(groupId);
    addGroupAuthority(group, grantedAuthority)
  }

  override def addGroupAuthority(groupName: String, grantedAuthority: GrantedAuthority): Unit = {
    val group = getGroup(groupName)
    addGroupAuthority(group, grantedAuthority)
  }

  /**
   * Deletes by group id and authority string. No group lookup is done, so an unknown id is not
   * reported.
   */
  @Transactional
  def removeGroupAuthority(groupId: Long, authority: GrantedAuthority): Unit =
    groupAuthoritiesRepository.deleteGroupAuthoritiesByGroupIdAndAuthority(groupId, authority.getAuthority)

  @unused
  def removeGroupAuthority(group: Group, authority: GrantedAuthority): Unit =
    removeGroupAuthority(group.id, authority)

  @Transactional
  override def removeGroupAuthority(groupName: String, authority: GrantedAuthority): Unit = {
    val group = getGroup(groupName)
    removeGroupAuthority(group.id, authority)
  }

}
