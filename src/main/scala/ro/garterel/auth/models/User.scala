/*
 * Maps an account that serves as a Spring Security principal, keyed by username, in a single table
 * shared by any subclass entities. The expiry, locking and credential-expiry checks always pass,
 * so isEnabled is the only one of the four checks that can return false. Authorities are held in
 * memory only.
 */
package ro.garterel.auth.models

import java.util

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import javax.persistence.{Column, Entity, EnumType, Enumerated, Id, Inheritance, InheritanceType, Transient}
import javax.validation.constraints.{Email, NotBlank, NotNull}
import org.hibernate.validator.constraints.Length
import org.springframework.security.core.{AuthenticatedPrincipal, CredentialsContainer, GrantedAuthority}
import org.springframework.security.core.userdetails.UserDetails
import ro.garterel.auth.utils.GrantedAuthorityDeserializer

import scala.beans.BeanProperty

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
class User() extends UserDetails with AuthenticatedPrincipal with CredentialsContainer {
  @Id
  @BeanProperty
  @Column(unique = true)
  var username: String = _
  @BeanProperty
  @Length(max = 50)
  var firstName: String = _
  @BeanProperty
  @Length(max = 50)
  var lastName: String = _
  @BeanProperty
  var password: String = _
  @BeanProperty
  @NotBlank(message = "Email is mandatory")
  @Email
  var email: String = _
  @BeanProperty
  @NotNull(message = "Provider is mandatory")
  @Enumerated(EnumType.STRING)
  var provider: AuthProvider = AuthProvider.internal
  @BeanProperty
  @NotNull(message = "User status is mandatory")
  @Enumerated(value = EnumType.STRING)
  var userStatus: UserStatus = UserStatus.DISABLED
  /**
   * Transient, so it is never stored with the row. It starts as an empty list, and each JSON
   * element is read by GrantedAuthorityDeserializer.
   */
  @Transient
  @JsonDeserialize(contentUsing = classOf[GrantedAuthorityDeserializer])
  private var authorities: util.Collection[_ <: GrantedAuthority] = new util.ArrayList[GrantedAuthority]
  @BeanProperty
  var enabled: Boolean = _

  override def isAccountNonExpired(): Boolean = true

  override def isAccountNonLocked(): Boolean = true

  override def isCredentialsNonExpired(): Boolean = true

  override def isEnabled(): Boolean = enabled

  def setAuthorities(auth: util.Collection[_ <: GrantedAuthority]): Unit = {
    authorities = auth
  }

  override def getAuthorities(): util.Collection[_ <: GrantedAuthority] = authorities

  /**
   * Identity is the username alone: two users with the same username are equal whatever their
   * other fields. hashCode agrees with this, and Objects.hashCode gives 0 for a null username.
   */
  override def equals(rhs: Any): Boolean = rhs match {
    case u: User => username == u.username
    case _ => false
  }

  override def hashCode(): Int = java.util.Objects.hashCode(username)

  /**
   * Sets password to null, as the CredentialsContainer contract asks.
   */
  def eraseCredentials(): Unit = {
    password = null
  }

  override def getName(): String = username
}
