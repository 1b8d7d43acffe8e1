/*
 * Builds email bodies by substituting the caller's values into the template texts of
 * EmailTemplateHolder. That holder is injected through a lazy proxy, which is resolved on the
 * first call.
 */
package ro.garterel.auth.components

import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Component

@Component
class EmailTemplateCreator(@Lazy emailTemplatesHolder: EmailTemplateHolder) {
  def createBodyForResetAccountPassword(email: String, resetLink: String): String = {
    // replace swaps every occurrence of a placeholder, not just the first.
    emailTemplatesHolder.resetAccountPassword.replace("{{email}}", email).replace("{{resetLink}}", resetLink)
  }

  def createBodyForEnableAccount(email: String, verifyLink: String): String = {
    emailTemplatesHolder.enableAccount.replace("{{email}}", email).replace("{{verifyLink}}", verifyLink)
  }
}
