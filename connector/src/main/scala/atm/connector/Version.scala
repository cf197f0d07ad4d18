package atm.connector

final case class Version(version: String) {
  def >(name: String) = {
    // The argument order is name first, then version. Only an exact 1 or -1 from the comparator
    // counts here.
    VersionComparator.compare(name, version) == 1
  }

  def >=(name: String) = {
    VersionComparator.compare(name, version) >= 0
  }

  def <(name: String) = {
    VersionComparator.compare(name, version) == -1
  }

  def <=(name: String) = {
    VersionComparator.compare(name, version) <= 0
  }

  /**
   * This is plain string equality, so "3.2" and "3.2.0" are not equal.
   */
  def ==(name: String) = {
    version == name
  }

  /**
   * Compares two versions if they are compatible.
   * @return True if this version equals name or starts with name followed by a dot (e.g. "3.2" and "3.2.1"), else false.
   */
  def ^(name: String) = version.startsWith(name + ".") || (this == name)
}
