/*
 * Persists a reset token string tied one-to-one to a user, who is loaded eagerly.
 */
package ro.garterel.auth.models

import java.util.Date
import javax.persistence._

import scala.annotation.meta.field
import scala.beans.BeanProperty

@Entity
@Table(name = "password_reset_token")
class PasswordResetToken() {
  @Id
  @BeanProperty
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(unique = true)
  var id: Long = _
  @BeanProperty var token: String = _
  @BeanProperty
  @(OneToOne@field)(targetEntity = classOf[User], fetch = FetchType.EAGER)
  @JoinColumn(nullable = false, name = "user_id")
  var user: User = _
  /**
   * Neither constructor sets it, so it stays null until assigned.
   */
  var expiryDate: Date = _
  val EXPIRATION: Int = 60 * 24

  /**
   * Sets only token and user, and id comes from the database.
   */
  def this(tkn: String, usr: User) {
    this()
    token = tkn
    user = usr
  }
}
