/*
 * Maps one authority string granted to a group, stored as a row of group_authorities keyed by a
 * generated id, with each authority appearing at most once per group because of the unique
 * constraint. Equality and hashing use only the authority and the group, leaving out id, so an
 * instance built through the companion before it has an id can equal a stored one with the same
 * pair.
 */
package ro.garterel.auth.models

import java.io.Serializable
import javax.persistence._

import lombok.Getter
import org.hibernate.validator.constraints.Length
import org.springframework.security.core.GrantedAuthority

import scala.annotation.meta.field
import scala.beans.BeanProperty

@Entity
@Getter
@Table(name = "group_authorities", uniqueConstraints = Array(new UniqueConstraint(columnNames = Array("authority", "group_id"))))
class GroupAuthority() extends GrantedAuthority {
  @Id
  @BeanProperty
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(nullable = false)
  var id: Long = _

  @BeanProperty
  @Column(nullable = false)
  @Length(max = 256)
  var authority: String = _
  @BeanProperty
  @(ManyToOne@field)(targetEntity = classOf[Group], fetch = FetchType.EAGER)
  @JoinColumn(name = "group_id", nullable = false)
  var group: Group = _

  def canEqual(other: Any): Boolean = other.isInstanceOf[GroupAuthority]

  override def equals(other: Any): Boolean = other match {
    case that: GroupAuthority =>
      (that canEqual this) &&
        authority == that.authority &&
        group == that.group
    case _ => false
  }

  /**
   * Folds the hashes as 31 * a + b starting from 0, which gives 31 * h(authority) + h(group).
   */
  override def hashCode(): Int = {
    val state = List(authority, group)
    state.map(_.hashCode()).foldLeft(0)((a, b) => 31 * a + b)
  }
}

object GroupAuthority extends Serializable {
  def apply(): GroupAuthority = new GroupAuthority()

  def apply(gr: Group, authority: String): GroupAuthority = {
    val ga: GroupAuthority = new GroupAuthority()
    ga.authority = authority
    ga.group = gr
    ga
  }
}
