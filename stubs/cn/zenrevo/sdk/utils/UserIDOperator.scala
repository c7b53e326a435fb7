// Stand-in for the maker's SDK, which no registry serves: only the members this project calls.
package cn.zenrevo.sdk.utils

object UserIDOperator {

  implicit class StringOperator(s: String) {
    /**
     * 64-bit FNV-1a hash of the whole id, with the sign bit cleared so it is never negative.
     */
    def hybridHashCode(): Long = {
      var h = 0xcbf29ce484222325L
      s.foreach { c =>
        h = (h ^ c) * 0x100000001b3L
      }
      h & Long.MaxValue
    }
  }

}
