/*
 * Maps an authority granted directly to a username, stored as plain strings rather than as a
 * relation to User, with each pair unique in user_authorities. The companion fills both fields and
 * leaves the id for the database.
 */
package ro.garterel.auth.models

import javax.persistence._

import org.hibernate.validator.constraints.Length

import scala.beans.BeanProperty

@Entity(name = "user_authorities")
@Table(name = "user_authorities", uniqueConstraints = Array(new UniqueConstraint(columnNames = Array("authority", "username"))))
class UserAuthority {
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
  @Column(nullable = false)
  @Length(max = 256)
  var username: String = _
}

object UserAuthority {
  def apply(): UserAuthority = new UserAuthority

  def apply(authority: String, username: String): UserAuthority = {
    val ua = new UserAuthority
    ua.authority = authority
    ua.username = username
    ua
  }
}
