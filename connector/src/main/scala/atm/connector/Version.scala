package atm.connector

final case class Version(version: String) {
  def >(other: String) = {
    // The argument order is other first, then version. Only an exact 1 or -1 from the comparator
    // counts here.
    VersionComparator.compare(other, version) == 1
  }

  def >=(other: String) = {
    VersionComparator.compare(other, version) >= 0
  }

  def <(other: String) = {
    VersionComparator.compare(other, version) == -1
  }

  def <=(other: String) = {
    VersionComparator.compare(other, version) <= 0
  }

  /**
   * This is plain string equality, so "3.2" and "3.2.0" are not equal.
   */
  def ==(other: String) = {
    version == other
  }

  /**
   * Compares two versions if they are compatible.
   * @return True if this version equals other or starts with other followed by a dot (e.g. "3.2" and "3.2.1"), else false.
   */
  def ^(other: String) = version.startsWith(other + ".") || (this == other)
}
