package ro.garterel.auth.example

import java.net.URI
import java.util.Properties

import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import ro.garterel.auth.stubs.{OAuth2Stub, RecaptchaStub}

/**
 * The hosts the example needs on this machine: GreenMail, the SMTP server EmailService sends
 * through, with IMAP for reading the mails back; the stand-ins for reCAPTCHA and for Google and
 * Facebook sign-in, at the addresses and with the keys of the example's settings.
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

  lazy val recaptcha: RecaptchaStub = {
    val stub = new RecaptchaStub(URI.create(settings.getProperty("example.recaptcha.url")).getPort,
      settings.getProperty("google.recaptcha.key.site"), settings.getProperty("google.recaptcha.key.secret"))
    stub.start()
    stub
  }

  lazy val oauth2: OAuth2Stub = {
    val clients = List("google", "facebook").map(provider => provider -> (
      settings.getProperty(s"spring.security.oauth2.client.registration.$provider.client-id"),
      settings.getProperty(s"spring.security.oauth2.client.registration.$provider.client-secret"))).toMap
    val stub = new OAuth2Stub(URI.create(settings.getProperty("example.oauth.url")).getPort, clients)
    stub.start()
    stub
  }

  def start(): Unit = (greenMail, recaptcha, oauth2)
}
