/*
 * Reads the reset-password and enable-account template files from the classpath once, when the
 * bean is constructed, and keeps each whole text; Using closes each Source.
 */
package ro.garterel.auth.components

import org.springframework.stereotype.Component

import scala.io.Source
import scala.util.Using

@Component
class EmailTemplateHolder {
  val resetAccountPassword: String = Using.resource(Source.fromResource(s"email/user_reset_password_email.template"))(_.mkString)
  val enableAccount: String = Using.resource(Source.fromResource(s"email/user_enable_account_email.template"))(_.mkString)
}
