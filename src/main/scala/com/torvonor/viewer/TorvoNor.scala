/*
 * Entry point that passes the raw arguments to CommandLine.analyseAndRun.
 */
package com.torvonor.viewer

object TorvoNor {

  def main(args: Array[String]) {
    CommandLine.analyseAndRun(args)
  }

}
