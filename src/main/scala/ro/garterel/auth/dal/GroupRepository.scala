/*
 * Looks up groups by unique name or numeric id, returning an empty java.util.Optional when none
 * matches.
 */
package ro.garterel.auth.dal

import java.util

import org.springframework.data.repository.CrudRepository
import ro.garterel.auth.models.Group

trait GroupRepository extends CrudRepository[Group, String] {
  def findByGroupName(name: String): util.Optional[Group]

  def findById(id: Long): util.Optional[Group]
}
