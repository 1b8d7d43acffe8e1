/*
 * Sends HTML emails over SMTP for account workflows. At construction it reads host, credentials,
 * port and protocol from the Spring environment and configures a single JavaMailSenderImpl with
 * SMTP auth and STARTTLS. The two public builders ask EmailTemplateCreator for a body and return a
 * MimeMessagePreparator that does not send anything. Callers pass that preparator to sendEmail,
 * which is the only method that talks to the mail server.
 */
package ro.garterel.auth.service

import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.env.Environment
import org.springframework.mail.javamail.{JavaMailSenderImpl, MimeMessagePreparator}
import org.springframework.stereotype.Service
import ro.garterel.auth.components.EmailTemplateCreator

@Service
class EmailService(@Autowired val emailTemplateCreator: EmailTemplateCreator,
                   @Autowired var env: Environment
                  ) extends Logging {

  import org.springframework.mail.javamail.MimeMessageHelper

  private val host = env.getProperty("spring.mail.host")
  private val user = env.getProperty("spring.mail.username")
  private val pass = env.getProperty("spring.mail.password")
  /**
   * Parsed once at construction, so a missing or non-numeric spring.mail.port makes bean creation
   * fail.
   */
  private val port: Integer = env.getProperty("spring.mail.port").toInt
  private val protocol = env.getProperty("spring.mail.protocol")

  private val mailSender: JavaMailSenderImpl = new JavaMailSenderImpl

  /**
   * These properties are changed in place on the sender's own Properties object, so they take
   * effect without a setter call.
   */
  private val props = mailSender.getJavaMailProperties
  props.put("mail.transport.protocol", "smtp")
  props.put("mail.smtp.auth", "true")
  props.put("mail.smtp.starttls.enable", "true")
  props.put("mail.debug", "false")

  mailSender.setPort(port)
  mailSender.setHost(host)
  mailSender.setUsername(user)
  mailSender.setPassword(pass)
  mailSender.setProtocol(protocol)

  /**
   * Nothing is built until the sender calls prepare. The configured username doubles as the From
   * address.
   */
  private def createEmail(toEmail: String, subject: String, text: String): MimeMessagePreparator = {
    new MimeMessagePreparator() {
      def prepare(mimeMessage: javax.mail.internet.MimeMessage): Unit = {
        val message = new MimeMessageHelper(mimeMessage)
        message.setTo(toEmail)
        message.setFrom(user)
        message.setSubject(subject)
        // The true flag marks the body as HTML, which matches the generated templates.
        message.setText(text,true)
      }
    }
  }

  /**
   * Delivery happens synchronously on the caller's thread, and send failures propagate to the
   * caller.
   */
  def sendEmail(preparator: MimeMessagePreparator): Unit = {
    mailSender.send(preparator)
  }

  def createEmailForResetPasswordLink(userEmail: String, resetLink: String): MimeMessagePreparator = {
    val body = emailTemplateCreator.createBodyForResetAccountPassword(userEmail, resetLink)
    createEmail(userEmail, "Reset Password", body)
  }

  def createEmailForEnableAccountLink(userEmail: String, verifyLink: String): MimeMessagePreparator = {
    val body = emailTemplateCreator.createBodyForEnableAccount(userEmail, verifyLink)
    createEmail(userEmail,"Account confirmation", body)
  }
}
