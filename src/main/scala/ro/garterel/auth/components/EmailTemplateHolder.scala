package ro.garterel.auth.components

import org.springframework.stereotype.Component

import scala.io.Source

@Component
class EmailTemplateHolder {
  val resetAccountPassword: String = Source.fromResource(s"email/user_reset_password_email.template").mkString
  val enableAccount: String = Source.fromResource(s"email/user_enable_account_email.template").mkString
}
