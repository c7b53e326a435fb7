/*
 * Mixes a lazily created SLF4J logger into any class, named after the runtime class with a
 * trailing Scala object "$" removed.
 */
package cn.zenrevo.recommend.abtest

import org.slf4j.{Logger, LoggerFactory}

trait ABTestLog {
  @transient private lazy val log: Logger = LoggerFactory.getLogger(getClass.getName.stripSuffix("$"))

  def logInfo(msg: String): Unit = log.info(msg)

  def logWarn(msg: String): Unit = log.warn(msg)

  def logError(msg: String): Unit = log.error(msg)
}

object ABTestLog extends ABTestLog
