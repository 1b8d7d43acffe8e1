/*
 * JPA entity for a named group that owns authority and member links. Equality uses id and name,
 * and a factory builds unsaved groups.
 */
package ro.garterel.auth.models

import java.util
import javax.persistence._
import scala.annotation.unused
import scala.beans.BeanProperty
import org.hibernate.validator.constraints.Length

@Entity(name = "groups")
class Group() {

  /**
   * Assigned by the database on insert; a new group keeps 0 until it is saved.
   */
  @Id
  @BeanProperty
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(nullable = false)
  var id: Long = _

  @BeanProperty
  @Column(nullable = false, unique = true)
  @Length(max = 256)
  var groupName: String = _

  /**
   * The link row's group field owns the relation, and cascade ALL carries saves and deletes from
   * the group to its authorities.
   */
  @BeanProperty
  @OneToMany(mappedBy = "group", cascade = Array(CascadeType.ALL))
  var authorities: util.Collection[GroupAuthority] = new util.ArrayList[GroupAuthority]()

  @unused
  @BeanProperty
  @OneToMany(mappedBy = "group", cascade = Array(CascadeType.ALL))
  var members: util.Collection[GroupMember] = new util.ArrayList[GroupMember]()

  def canEqual(other: Any): Boolean = other.isInstanceOf[Group]

  override def equals(other: Any): Boolean = other match {
    case that: Group =>
      (that canEqual this) &&
        id == that.id &&
        groupName == that.groupName
    case _ => false
  }

  override def hashCode(): Int = {
    val state = Seq(id, groupName)
    // Example: id 5 and name "a" give 31 * 5 + 97 = 252; the hash changes once an id is assigned.
    state.map(_.hashCode()).foldLeft(0)((a, b) => 31 * a + b)
  }
}

object Group {
  /**
   * Sets only the name, leaving both collections empty.
   */
  def apply(name: String): Group = {
    val group = new Group()
    group.groupName = name
    group
  }
}
