/*
 * Gives the moment a given number of minutes from now, used as a token expiry time.
 */
package ro.garterel.auth.utils

import java.util.{Calendar, Date}

object GeneratedTokenUtils {
  def calculateExpiryDate(expiryTimeInMinutes: Integer) = {
    val cal: Calendar = Calendar.getInstance()
    cal.setTimeInMillis(new Date().getTime)
    cal.add(Calendar.MINUTE, expiryTimeInMinutes)
    cal.getTime
  }
}
