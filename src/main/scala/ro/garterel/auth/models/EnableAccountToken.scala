package ro.garterel.auth.models

import java.util.Date
import javax.persistence._
import scala.beans.BeanProperty

/**
  * Handles email validation processes.
  */
@Entity
@Table(name = "enable_account_token")
class EnableAccountToken() {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(unique = true)
  @BeanProperty
  var id: Long = _

  @BeanProperty
  @Column(name = "token")
  var token: String = _

  @BeanProperty
  var username: String = _

  var expiryDate: Date = _

  /**
    * Every email validation should be by default not valid after this period
    */
  val EXPIRATION: Int = 60 * 24 * 30

  def this(tkn: String, uname: String) {
    this()
    this.token = tkn
    this.username = uname
  }

}
