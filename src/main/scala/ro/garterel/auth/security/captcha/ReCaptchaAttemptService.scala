/*
 * Counts failed captcha attempts per key in a cache whose entries expire four hours after their
 * last write. Callers above use the client IP as the key. A key is blocked once its count reaches
 * four, and a success removes its count.
 */
package ro.garterel.auth.security.captcha

import java.util.concurrent.TimeUnit

import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import org.springframework.stereotype.Service

@Service("reCaptchaAttemptService")
class ReCaptchaAttemptService() {
  private val MAX_ATTEMPT: Int = 4
  private val attemptsCache: LoadingCache[String, Integer] = {
    CacheBuilder.newBuilder()
      .expireAfterWrite(4, TimeUnit.HOURS)
      .build(new CacheLoader[String, Integer] {

        override def load(k: String): Integer = {
          0
        }
      })
  }

  def reCaptchaSucceeded(key: String) {
    attemptsCache.invalidate(key)
  }

  def reCaptchaFailed(key: String) {
    var attempts = attemptsCache.getUnchecked(key)
    attempts += 1
    attemptsCache.put(key, attempts)
  }

  def isBlocked(key: String): Boolean = attemptsCache.getUnchecked(key) >= MAX_ATTEMPT
}
