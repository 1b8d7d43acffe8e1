/*
 * Contract for checking a captcha token, optionally against an expected action, and reading its
 * keys.
 */
package ro.garterel.auth.security.captcha

trait ICaptchaService {
  def processResponse(response: String): Unit

  def processResponse(response: String, action: String): Unit

  def getRecaptchaSite: String

  def getReCaptchaSecret: String
}
