package ro.garterel.auth.example

import java.util.Properties

import com.icegreen.greenmail.util.{GreenMail, ServerSetup}

/**
 * The hosts the example needs on this machine: GreenMail, the SMTP server EmailService sends
 * through, with IMAP for reading the mails back.
 */
object Hosts {
  val settings: Properties = {
    val properties = new Properties()
    properties.load(getClass.getResourceAsStream("/application.properties"))
    properties
  }

  lazy val greenMail: GreenMail = {
    val mail = new GreenMail(Array(
      new ServerSetup(settings.getProperty("spring.mail.port").toInt, "127.0.0.1", "smtp"),
      new ServerSetup(settings.getProperty("example.imap.port").toInt, "127.0.0.1", "imap")))
    mail.start()
    val sender = settings.getProperty("spring.mail.username")
    mail.setUser(sender, sender, settings.getProperty("spring.mail.password"))
    mail
  }

  def start(): Unit = greenMail
}
