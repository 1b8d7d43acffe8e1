/*
 * Maps a username's membership in a group to a row of group_members, with the group loaded eagerly
 * and each username allowed at most once per group. The companion builds members with just a group
 * or with a group and a username, leaving id at 0 until the database assigns one.
 */
package ro.garterel.auth.models

import javax.persistence._

import org.hibernate.validator.constraints.Length

import scala.annotation.meta.field
import scala.beans.BeanProperty

@Entity
@Table(name = "group_members", uniqueConstraints = Array(new UniqueConstraint(columnNames = Array("group_id", "username"))))
class GroupMember {
  @Id
  @BeanProperty
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(nullable = false)
  var id: Long = _
  @BeanProperty
  @Column(nullable = false)
  @Length(max = 256)
  var username: String = _
  @BeanProperty
  @(ManyToOne@field)(targetEntity = classOf[Group], fetch = FetchType.EAGER)
  @JoinColumn(name = "group_id", nullable = false)
  var group: Group = _

  def canEqual(other: Any): Boolean = other.isInstanceOf[GroupMember]

  /**
   * Unlike GroupAuthority, id takes part here, so a new member with id 0 differs from a stored one
   * with the same group and username.
   */
  override def equals(other: Any): Boolean = other match {
    case that: GroupMember =>
      (that canEqual this) &&
        id == that.id &&
        username == that.username &&
        group == that.group
    case _ => false
  }

  override def hashCode(): Int = {
    val state = Seq(id, username, group)
    state.map(_.hashCode()).foldLeft(0)((a, b) => 31 * a + b)
  }
}

object GroupMember {
  def apply(): GroupMember = new GroupMember()

  def apply(group: Group): GroupMember = {
    val member: GroupMember = new GroupMember()
    member.group = group
    member
  }

  def apply(group: Group, username: String): GroupMember = {
    val member: GroupMember = new GroupMember()
    member.group = group
    member.username = username
    member
  }
}
